/*
 * Lists VideoItem rows with title, subtitle, readable date, formatted duration and thumbnail, and
 * highlights the row whose index equals playingPosition. When built from a VideosActivity it takes
 * that activity's placeholder drawable and live flag; any other context keeps menu_videos and
 * non-live defaults. Callers set playingPosition directly, and the highlight moves when rows are
 * next drawn, for example after notifyDataSetChanged.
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
import com.wellalor.football.objects.VideoItem;
import com.wellalor.football.screens.VideosActivity;
import com.wellalor.football.utils.Utils;

import java.util.ArrayList;

public class VideosAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<VideoItem> videos;
	private int placeholderId = R.drawable.menu_videos;
	private boolean isLive = false;
	private MyApp myApp;
	/**
	 * -1 means no row is highlighted; any value outside 0..count-1 has the same effect.
	 */
	public int playingPosition = -1;

	public VideosAdapter(Context context, ArrayList<VideoItem> videos) {
		this.context = context;
		this.myApp = (MyApp) context.getApplicationContext();
		// isLive and placeholderId are set only here, so they stay fixed for the adapter's
		// lifetime.
		if ((context instanceof VideosActivity)) {
			VideosActivity activity = (VideosActivity) context;
			placeholderId = activity.getPlaceholderId();
			isLive = activity.isLive();
		}
		this.videos = videos;
	}

	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public VideoItem getItem(int position) {
		if (position < getCount() && position >= 0) return videos.get(position);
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
			convertView = layoutInflater.inflate(R.layout.list_item_video, null);
		}

		// The background is set on every call so a reused row never keeps the highlight of the row
		// it showed before. Example: with playingPosition 2 and five items, only position 2 gets
		// color_selected and positions 0, 1, 3 and 4 become transparent.
		if (playingPosition == position && playingPosition >= 0 && playingPosition < getCount()) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.color_selected));
		} else {
			convertView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		}

		VideoItem item = getItem(position);
		if (item != null) {
			ImageView image = convertView.findViewById(R.id.image);
			TextView textTitle = convertView.findViewById(R.id.textTitle);
			textTitle.setText(item.title);
			TextView textDate = convertView.findViewById(R.id.textDate);
			textDate.setText(Utils.getReadableDate(item.date));
			TextView textSubtitle = convertView.findViewById(R.id.textSubtitle);
			textSubtitle.setText(item.subTitle);
			TextView textDuration = convertView.findViewById(R.id.textDuration);
			textDuration.setText(Utils.getDurationInFullFormat(item.duration));
			// Date and duration are hidden for live lists and never made visible again; this holds
			// because isLive is the same for every row this adapter binds.
			if (isLive) {
				textDate.setVisibility(View.GONE);
				textDuration.setVisibility(View.GONE);
			}
			// Skips image loading when the inflated row has no view with id image.
			if (image != null) {
				Utils.DisplayImage(item.imgThumb, image, placeholderId);
			}
		}

		return convertView;
	}
}
