/*
 * Backs a list widget with NewsItem objects, showing each item's text and loading its image
 * through Utils.DisplayImage with the news menu drawable as placeholder. A row view handed back by
 * the list is reused, and list_item_news is inflated only when none is given.
 */
package com.wellalor.football.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellalor.football.MyApp;
import com.wellalor.football.R;
import com.wellalor.football.objects.NewsItem;
import com.wellalor.football.utils.Utils;

import java.util.ArrayList;

public class NewsAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Held by reference, not copied, so changes to the caller's list appear after the list is
	 * refreshed.
	 */
	private ArrayList<NewsItem> news;
	private MyApp myApp;

	public NewsAdapter(Context context, ArrayList<NewsItem> news) {
		this.context = context;
		this.myApp = (MyApp) context.getApplicationContext();
		this.news = news;
	}

	@Override
	public int getCount() {
		return news.size();
	}

	@Override
	public NewsItem getItem(int position) {
		// Out-of-range positions return null instead of throwing, and getView then leaves the
		// row's existing contents.
		if (position < getCount() && position >= 0) return news.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			// Inflated with no parent, so the root's layout params from the XML are not applied.
			convertView = layoutInflater.inflate(R.layout.list_item_news, null);
		}

		NewsItem item = getItem(position);
		if (item != null) {
			ImageView image = convertView.findViewById(R.id.image);
			TextView textTitle = convertView.findViewById(R.id.textTitle);
			textTitle.setText(item.text);
			Utils.DisplayImage(item.img, image, R.drawable.menu_news);
		}

		return convertView;
	}
}
