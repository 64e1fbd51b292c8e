/*
 * Holds one player character's stored row and its default values for a newly created character. An
 * instance is either built with defaults or filled from the current row of a JDBC result.
 * getCommand copies the fields into numbered KamiCommand slots, which KamiProcessor reads back in
 * the same order when it sends character info.
 */
package normerix;

import java.sql.ResultSet;
import java.sql.SQLException;

public class KamiChar
{
	int id;
	byte cid;
	String name;
	String map;
	int posx;
	int posy;
	String sheet_file;
	String colors;
	/**
	 * Filled from the database column named class.
	 */
	byte type;	 /*class*/
	byte level;
	int stats; 
	int	hp;
	int	sp;
	int gold;
	
	public KamiChar(){ }
	/**
	 * These defaults are the same literals the add-character INSERT in KamiProcessor stores, so
	 * the cached copy agrees with the new database row.
	 */
	public KamiChar(int id, byte cid, String name, String file, String colors)
	{
		this.id = id;
		this.cid = cid;
		this.name = name;
		this.map = "w/world/start.map";
		this.posx = 500;
		this.posy = 500;
		this.sheet_file = file;
		this.colors = colors;
		this.type = 0;
		this.level = 1;
		this.stats = 0x01010101;
		this.hp = 0x000F000F;
		this.sp = 0x00050005;
		this.gold = 100;
	}
	/**
	 * Reads whichever row the cursor is on, so the caller must already have called next() and got
	 * true.
	 */
	public void fillFromResult(ResultSet res) throws SQLException
	{
		id = res.getInt("id");
		cid = res.getByte("cid");
		name = res.getString("name");
		map = res.getString("map");
		posx = res.getInt("posx");
		posy = res.getInt("posy");
		sheet_file = res.getString("sheet_file");
		colors = res.getString("colors");
		type = res.getByte("class");
		level = res.getByte("level");
		stats = res.getInt("stats");
		hp = res.getInt("hp");
		sp = res.getInt("sp");
		gold = res.getInt("gold");
	}
	/**
	 * Slots 0 to 13 follow field order, and KamiProcessor casts cid, type and level back to Byte
	 * and the other numbers to Integer, so changing a field's type breaks those casts.
	 */
	public KamiCommand getCommand()
	{
		KamiCommand kc = new KamiCommand();
		kc.set(0,id);
		kc.set(1,cid);
		kc.set(2,name);
		kc.set(3,map);
		kc.set(4,posx);
		kc.set(5,posy);
		kc.set(6,sheet_file);
		kc.set(7,colors);
		kc.set(8,type);
		kc.set(9,level);
		kc.set(10,stats);
		kc.set(11,hp);
		kc.set(12,sp);
		kc.set(13,gold);
		return kc;
	}
	public byte getCID(){ return cid; }
	
	static public KamiChar getFromResult(ResultSet res) throws SQLException
	{
		KamiChar kc = new KamiChar(); 
		kc.fillFromResult(res);
		return kc;
	}
}
