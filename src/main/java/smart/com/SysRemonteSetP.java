package smart.com;

import android.app.Activity;

public class SysRemonteSetP extends Activity {
}
