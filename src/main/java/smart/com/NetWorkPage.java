package smart.com;

import android.app.Activity;

public class NetWorkPage extends Activity {
}
