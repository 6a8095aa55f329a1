/*
 * Shows one flat list that mixes ScheduleDay headers and ScheduleItem entries, choosing the row
 * layout from each element's runtime type. A header row shows the day and stadium; an entry row
 * shows the time, the title (bold when event is set) and the group. For any element it finds, the
 * passed convertView is ignored and a fresh view inflated, so a header view is never rebound as an
 * entry or the other way round.
 */
package com.wellalor.football.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wellalor.football.MyApp;
import com.wellalor.football.R;
import com.wellalor.football.objects.ScheduleDay;
import com.wellalor.football.objects.ScheduleItem;

import java.util.ArrayList;

public class ScheduleAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Elements are expected to be ScheduleDay or ScheduleItem; any other non-null type reaches the
	 * ScheduleItem cast below and throws ClassCastException.
	 */
	private ArrayList<Object> schedule;
	private MyApp myApp;

	public ScheduleAdapter(Context context, ArrayList<Object> schedule) {
		this.context = context;
		this.myApp = (MyApp) context.getApplicationContext();
		this.schedule = schedule;
	}

	@Override
	public int getCount() {
		return schedule.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < getCount() && position >= 0) return schedule.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// An out-of-range position gives null here, and the passed convertView is then returned
		// unchanged.
		Object item = getItem(position);
		if (item != null) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			if ((item instanceof ScheduleDay)) {
				convertView = layoutInflater.inflate(R.layout.list_item_schedule_header, null);
			} else {
				convertView = layoutInflater.inflate(R.layout.list_item_schedule, null);
			}

			if ((item instanceof ScheduleDay)) {
				ScheduleDay day = (ScheduleDay) item;
				TextView textDay = convertView.findViewById(R.id.textDay);
				textDay.setText(day.day);
				TextView textStadium = convertView.findViewById(R.id.textStadium);
				textStadium.setText(day.stadium);
			} else {
				ScheduleItem scheduleItem = (ScheduleItem) item;
				TextView textTime = convertView.findViewById(R.id.textTime);
				textTime.setText(scheduleItem.time);

				TextView textTitle = convertView.findViewById(R.id.textTitle);
				textTitle.setText(scheduleItem.title);
				// Event entries are bold; typeface is set explicitly in both branches.
				if (scheduleItem.event) {
					textTitle.setTypeface(null, Typeface.BOLD);
				} else {
					textTitle.setTypeface(null, Typeface.NORMAL);
				}

				TextView textGroup = convertView.findViewById(R.id.textGroup);
				// The literal string "false" is shown as a blank group, as is null; any other
				// value, including an empty string, is shown unchanged.
				if (scheduleItem.group != null && !scheduleItem.group.equals("false")) {
					textGroup.setText(scheduleItem.group);
				} else {
					textGroup.setText("");
				}
			}
		}

		return convertView;
	}
}
