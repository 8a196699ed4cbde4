package smart.com;

import android.app.Activity;

public class AlarmActivity extends Activity {
}
