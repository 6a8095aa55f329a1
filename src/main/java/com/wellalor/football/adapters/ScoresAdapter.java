/*
 * Fills list_item_scores rows from Score objects with two team names, two scores and two team
 * logos. Each logo is loaded through Utils.DisplayImage with the scores menu drawable as
 * placeholder. A row view passed back by the list is reused, so list_item_scores is inflated only
 * when none is given.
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
import com.wellalor.football.objects.Score;
import com.wellalor.football.utils.Utils;

import java.util.ArrayList;

public class ScoresAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Score> scores;
	private MyApp myApp;

	public ScoresAdapter(Context context, ArrayList<Score> scores) {
		this.context = context;
		this.myApp = (MyApp) context.getApplicationContext();
		this.scores = scores;
	}

	@Override
	public int getCount() {
		return scores.size();
	}

	@Override
	public Score getItem(int position) {
		// Out-of-range positions return null rather than throwing.
		if (position < getCount() && position >= 0) return scores.get(position);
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
			convertView = layoutInflater.inflate(R.layout.list_item_scores, null);
		}

		Score item = getItem(position);
		// When no item is found, the reused row keeps whatever it showed before.
		if (item != null) {
			ImageView image1 = convertView.findViewById(R.id.image1);
			ImageView image2 = convertView.findViewById(R.id.image2);
			TextView textTeam1 = convertView.findViewById(R.id.team1);
			TextView textTeam2 = convertView.findViewById(R.id.team2);
			TextView textScore1 = convertView.findViewById(R.id.score1);
			TextView textScore2 = convertView.findViewById(R.id.score2);
			textTeam1.setText(item.team1);
			textTeam2.setText(item.team2);
			textScore1.setText(item.score1);
			textScore2.setText(item.score2);
			// Each logo gets its own call, so one team's logo can show while the other still shows
			// the placeholder.
			Utils.DisplayImage(item.logo1, image1, R.drawable.menu_scores);
			Utils.DisplayImage(item.logo2, image2, R.drawable.menu_scores);
		}

		return convertView;
	}
}
