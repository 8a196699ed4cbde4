/*
 * Pairs an integer alarm type with its description text; both are set in the constructor and only
 * read afterwards through type() and message().
 */
package smart.com;

public class AlarmMesage
{
    private int m_type = 0;
    private String m_message;	//相应的描述信息
    
    public AlarmMesage(int mtype, String mmess)
    {
        m_type = mtype;
        m_message = mmess;
    }
    
    public int type()
    {
    	return this.m_type;
    }
    
    public String message()
    {
    	return this.m_message;
    }
};
