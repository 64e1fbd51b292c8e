/*
 * Carries one client command: its numeric id and up to 32 positional fields. KamiProcessor.parse
 * fills it and respond reads it.
 */
package normerix;

public class KamiCommand 
{
	/**
	 * Stays -1 until setID is called.
	 */
	int nID = -1;
	Object[] aFields = new Object[32];
	
	public KamiCommand(){ }
	public void setID(int id){ nID = id; }
	public int getID(){ return nID; }
	public void set(int index, Object value)
	{
		aFields[index] = value;
	}
	public Object get(int index)
	{
		return aFields[index];
	}
	public void clear()
	{
		for(byte i=0;i<aFields.length;i++) aFields[i] = null;
	}
	@Override
	public String toString()
	{
		// Printing stops at the first null slot, so id 3 with field 0 set to 7 prints "3[7,]".
		String s = ""+getID()+"[";
		for(byte i=0;i<aFields.length;i++)
		{
			if (aFields[i] == null) return s+"]";
			s += aFields[i]+","; 
		}
		return s+"]";
	}
}
