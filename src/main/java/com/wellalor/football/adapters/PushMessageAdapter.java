/*
 * Binds PushMessage records to RecyclerView rows built from item_message, showing a formatted
 * date, the title, the body and, when present, an image loaded with Glide. Each row's child views
 * are looked up once in the holder and reused on every later bind.
 */
package com.wellalor.football.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.wellalor.football.R;
import com.wellalor.football.objects.PushMessage;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PushMessageAdapter extends RecyclerView.Adapter<PushMessageAdapter.MyViewHolder> {

	private List<PushMessage> items;
	/**
	 * Static and recreated by every constructor call, so all adapters share the formatter from the
	 * most recently built one. The pattern gives a full weekday name, day/month and 24-hour time
	 * in the default locale, e.g. "Monday, 05/02 14:30".
	 */
	public static SimpleDateFormat SDF_DAY_TIME;

	public PushMessageAdapter(List<PushMessage> items) {
		this.items = items;
		SDF_DAY_TIME = new SimpleDateFormat("EEEE, dd/MM HH:mm", Locale.getDefault());
	}

	/**
	 * Caches the four child views once per inflated row so binding needs no further findViewById
	 * lookups.
	 */
	class MyViewHolder extends RecyclerView.ViewHolder {
		TextView textTitle, textBody, textDate;
		ImageView image;

		public MyViewHolder(View view) {
			super(view);
			textDate = view.findViewById(R.id.textDate);
			textTitle = view.findViewById(R.id.textTitle);
			textBody = view.findViewById(R.id.textBody);
			image = view.findViewById(R.id.image);
		}
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated against the parent with attachToRoot false, so the row keeps its XML layout
		// params while RecyclerView attaches it itself.
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_message, parent, false);

		return new MyViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {

		PushMessage item = items.get(position);
		if (item != null) {
			if (item.date != null) {
				holder.textDate.setText(SDF_DAY_TIME.format(item.date));
			}
			holder.textTitle.setText(item.title);
			holder.textBody.setText(item.body);
			// Hidden first so a recycled holder does not keep a previous item's picture when this
			// item has none; INVISIBLE still reserves the image's space.
			holder.image.setVisibility(View.INVISIBLE);
			// TextUtils.isEmpty treats both null and an empty string as no image.
			if (!TextUtils.isEmpty(item.image)) {
				Glide.with(holder.image).load(item.image).into(holder.image);
				holder.image.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}
