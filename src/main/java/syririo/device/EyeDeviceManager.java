/*
 * Keeps an in-memory map from record name to EyeDeviceInfo, mirrored from SqlHelper's table.
 * loadStoreAll replaces the map with the table's rows, saveStore writes one entry back, and
 * removeDeviceInfo drops a record from both. Each instance method locks the single instance from
 * getInstance, which loads the table when it is created. createDeviceInfo changes only the map, so
 * a new record reaches the table only through saveStore.
 */
package syririo.device;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.video.h264.SqlHelper;

import smart.com.Settings;

import java.util.LinkedHashMap;

/**
 * The stored device records, read from and written to SqlHelper's table.
 */
public class EyeDeviceManager {
	private static EyeDeviceManager mInstance;
	/**
	 * Keyed by record name in row order; if a name repeats, the later row's values replace the
	 * earlier ones but keep the first position.
	 */
	private final LinkedHashMap<String, EyeDeviceInfo> mDevices = new LinkedHashMap<String, EyeDeviceInfo>();
	private boolean mLoaded = false;

	public static synchronized EyeDeviceManager getInstance() {
		if (mInstance == null) {
			mInstance = new EyeDeviceManager();
			// Only the first call reads the table; later reloads need an explicit loadStoreAll.
			mInstance.loadStoreAll();
		}
		return mInstance;
	}

	public synchronized boolean isLoaded() {
		return mLoaded;
	}

	public synchronized void loadStoreAll() {
		// Clearing first drops records that were deleted from the table since the last load.
		mDevices.clear();
		SqlHelper helper = new SqlHelper();
		helper.iterate(new SqlHelper.IterateCallBack() {
			public void onIterate(Cursor cursor) {
				// Column indexes 0 to 11 must match SqlHelper's column order.
				EyeDeviceInfo info = new EyeDeviceInfo(cursor.getString(0));
				info.setUser(cursor.getString(1));
				info.setPassword(cursor.getString(2));
				info.setHost(cursor.getString(3));
				info.setPort(cursor.getInt(4));
				// The byte casts keep only the low 8 bits: a stored 300 becomes 44.
				info.setChanDefault((byte) cursor.getInt(5));
				info.setChanTotal((byte) cursor.getInt(6));
				info.setAlarmOpen(cursor.getInt(7));
				info.setAlarmCount(cursor.getInt(8));
				info.setDeviceInfo(cursor.getString(9));
				info.setVeri(cursor.getInt(10));
				info.setVersion(cursor.getInt(11));
				mDevices.put(info.getName(), info);
			}
		});
		helper.close();
		mLoaded = true;
	}

	public synchronized EyeDeviceInfo getDeviceInfo(String record) {
		// A null name returns null without a lookup.
		return record == null ? null : mDevices.get(record);
	}

	public synchronized EyeDeviceInfo createDeviceInfo(String record) {
		EyeDeviceInfo info = new EyeDeviceInfo(record);
		// An existing entry with the same name is replaced by a blank one, and the table is
		// untouched.
		mDevices.put(record, info);
		return info;
	}

	public synchronized void saveStore(String record) {
		EyeDeviceInfo info = mDevices.get(record);
		// A name missing from the map writes nothing.
		if (info == null)
			return;
		SqlHelper helper = new SqlHelper();
		// An existing row with this name is updated in place and a new name is inserted, so saving
		// twice updates instead of adding a second row.
		if (helper.query(record))
			helper.update(SqlHelper.RECORD_NAME + "=?", record, info.getUser(), info.getPassword(), info.getHost(),
					info.getPort(), info.getChanDefault(), info.getChanTotal(), info.getAlarmOpen(),
					info.getAlarmCount(), info.getDeviceInfo(), info.getVeri(), info.getVersion(), record);
		else
			helper.insert(record, info.getUser(), info.getPassword(), info.getHost(), info.getPort(),
					info.getChanDefault(), info.getChanTotal(), info.getAlarmOpen(), info.getAlarmCount(),
					info.getDeviceInfo(), info.getVeri(), info.getVersion());
		helper.close();
	}

	public synchronized void removeDeviceInfo(String record) {
		mDevices.remove(record);
		SqlHelper helper = new SqlHelper();
		helper.delete(SqlHelper.RECORD_NAME + "=?", record);
		helper.close();
	}

	public synchronized int size() {
		return mDevices.size();
	}

	public synchronized boolean isSameDevice(String record, String host, int port) {
		// Only other records count: with A and B both at host h, port 80, isSameDevice("A", "h",
		// 80) is true, but it is false when A is alone.
		for (EyeDeviceInfo info : mDevices.values()) {
			if (!info.getName().equals(record) && info.getHost().equals(host) && info.getPort() == port)
				return true;
		}
		return false;
	}

	/**
	 * Copies this record's alarm switch to every other record with the same device information
	 * text and saves each one; empty text links nothing.
	 */
	public synchronized void isSameAlarm(String record, String deviceInfo) {
		EyeDeviceInfo own = mDevices.get(record);
		if (own == null || deviceInfo == null || deviceInfo.length() == 0)
			return;
		for (EyeDeviceInfo info : mDevices.values()) {
			if (info != own && deviceInfo.equals(info.getDeviceInfo())) {
				info.setAlarmOpen(own.getAlarmOpen());
				saveStore(info.getName());
			}
		}
	}

	/**
	 * Copies user, password, host, port and channel values into the preferences and commits them;
	 * the alarm, device information, veri and version fields are not copied, and an unknown name
	 * leaves the preferences unchanged.
	 */
	public static void setToSettings(SharedPreferences settings, String record) {
		EyeDeviceInfo info = getInstance().getDeviceInfo(record);
		if (info == null)
			return;
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Settings.SET_RECORDNAME, record);
		editor.putString(Settings.SET_USERNAME, info.getUser());
		editor.putString(Settings.SET_PASSWORLD, info.getPassword());
		editor.putString(Settings.SET_SERVER, info.getHost());
		editor.putInt(Settings.SET_PORT, info.getPort());
		editor.putInt(Settings.SET_DEFALTCHANNEL, info.getChanDefault());
		editor.putInt(Settings.SET_TOTALCOUNT, info.getChanTotal());
		editor.commit();
	}
}
