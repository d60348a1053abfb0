/*
 * Event carrying a list of bank accounts; the constructor stores the given list reference, so
 * sender and receivers share one list.
 */
package com.dorleno.event;

import com.dorleno.entity.AccountBankObject;

import java.util.List;

public class BankListEvent {
    private List<AccountBankObject> bankList;

    public BankListEvent(List<AccountBankObject> bankList) {
        this.bankList = bankList;
    }

    public List<AccountBankObject> getBankList() {
        return bankList;
    }
}
