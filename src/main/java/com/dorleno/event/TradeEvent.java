/*
 * Event holding a trade and a risk item together; the constructor takes them in that order and
 * stores both references unchanged, with no null checks.
 */
package com.dorleno.event;

import com.dorleno.entity.TradeInfo;
import com.dorleno.entity.TradeRiskItemInfo;

public class TradeEvent {
    private TradeInfo trade;
    private TradeRiskItemInfo riskItem;

    public TradeEvent(TradeInfo trade,TradeRiskItemInfo riskItem) {
        this.riskItem = riskItem;
        this.trade = trade;
    }

    public TradeInfo getTrade() {
        return trade;
    }

    public TradeRiskItemInfo getRiskItem() {
        return riskItem;
    }

}
