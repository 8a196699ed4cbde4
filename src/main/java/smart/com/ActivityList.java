/*
 * Tracks open activities in the static GlobalUtil.list, which the constructor creates if it is
 * missing. Any put or remove therefore needs an instance created first.
 */
package smart.com;

import android.app.Activity;

import com.video.h264.GlobalUtil;

import java.util.LinkedList;

/**
 * The open screens, one list shared by every instance (GlobalUtil.list).
 */
public class ActivityList {
	public ActivityList() {
		if (GlobalUtil.list == null)
			GlobalUtil.list = new LinkedList<Activity>();
	}

	/**
	 * type is ignored, and an activity already in the list is not added twice.
	 */
	public void put(Activity activity, int type) {
		if (!GlobalUtil.list.contains(activity))
			GlobalUtil.list.add(activity);
	}

	public void remove(Activity activity) {
		GlobalUtil.list.remove(activity);
	}

	public LinkedList<Activity> get() {
		return GlobalUtil.list;
	}
}
