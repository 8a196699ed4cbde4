/*
 * Date and time fields; Serializable, so instances can be put in intent extras or object streams.
 */
package smart.com;

import java.io.Serializable;

public class OWSP_DateTime implements Serializable{
	public int m_year;
	public int m_month;
	public int m_day;
	public int m_hour;
	public int m_minute;
	public int m_second;
	public int m_microsecond;
}
