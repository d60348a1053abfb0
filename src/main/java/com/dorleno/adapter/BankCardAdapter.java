package com.dorleno.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorleno.R;
import com.dorleno.entity.AccountBankObject;
import com.dorleno.entity.ImageObject;
import com.dorleno.utils.ImageCallback;
import com.dorleno.utils.ImageLoadTask;

import java.util.List;

public class BankCardAdapter extends ArrayAdapter<AccountBankObject> implements ImageCallback {

	private Context appContext;

	public BankCardAdapter(Context context, int resource, List<AccountBankObject> objects) {
		super(context, resource, objects);
		appContext = context;
	}

	/**
	 * These hold the views of the row bound most recently by getView; each logo download is given
	 * the logoView of the row it was started for and sets the logo there itself.
	 */
	private ImageView logoView;
	private TextView nameView;
	private TextView accountView;

	@Override
	public void onImageLoaded(ImageObject image) {
// Logo already set by the task on its own row
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			convertView = vi.inflate(R.layout.adapter_bankcard, null);
		}

		AccountBankObject item = getItem(position);

		// A null item leaves the recycled row's earlier text in place.
		if (item != null) {
			logoView = (ImageView) convertView.findViewById(R.id.bank_logo);
			nameView = (TextView) convertView.findViewById(R.id.bank_name);
			accountView = (TextView) convertView.findViewById(R.id.bankcard_account_item);

// Set name
			nameView.setText(item.getName());
// Set account
			accountView.setText(item.getAccount());
// Pull logo from server
			ImageLoadTask task = new ImageLoadTask(appContext, logoView, this);
			// The logo file is named by the bank code plus ".png", and every bind starts a new
			// download.
			task.execute("https://www.lendingsite.example/images/banks/" + item.getBankCode() + ".png");
		}

		return convertView;

	}
}
