/*
 * Turns client commands into database work and binary replies. parse reads a command's fields from
 * the stream according to its id, and respond runs the matching SQL and writes the answer through
 * KamiUser.sendCommand. One instance is shared by all users. It reuses one plain Statement, one
 * last prepared statement and one result field, so only one query result is live at a time.
 * Strings go out length-prefixed by getUTF.
 */
package normerix;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class KamiProcessor 
{
	/**
	 * Sent to clients in the join-game reply. NormeRix sets it from config before any user is
	 * served.
	 */
	public static String sWorldIP;
	
	Statement stState;
	String sQuery;
	ResultSet resResult;
	private PreparedStatement psLast;
	
	public void setStatement(Statement st)
	{
		stState = st;
	}
	/* Closing the previous statement also closes its result, like reusing stState does */
	private PreparedStatement prepare(String query, Object... params) throws SQLException
	{
		if(psLast != null) psLast.close();
		psLast = stState.getConnection().prepareStatement(query);
		for(int i=0;i<params.length;i++) psLast.setObject(i+1, params[i]);
		return psLast;
	}
	/**
	 * A SQLException propagates to KamiUser.process, which reconnects and replays the command
	 * once.
	 */
	public void respond(KamiCommand command, KamiUser user) throws IOException, SQLException
	{
		sQuery = "";
		ByteBuffer buffer;
		switch(command.getID())
		{
			case 1: //CL_Check_Password
				sQuery = "SELECT * FROM users WHERE login=? AND password=?";
				resResult = prepare(sQuery, command.get(0), command.get(1)).executeQuery();
				// The log-in reply holds three ints: id, type and house_id, or -1 for each on
				// failure. After them comes one byte that flags whether the account has
				// characters. Only the 13 written bytes are sent, because the buffer position is
				// passed as the size.
				buffer = ByteBuffer.allocate(32);
				if (!resResult.next())
				{
					buffer.putInt(-1); 
					buffer.putInt(-1); 
					buffer.putInt(-1); 
				}
				else
				{
					buffer.putInt(resResult.getInt("id")); 
					// Remembered so that later commands can compare their id field against the
					// logged-in account.
					user.nUserID = resResult.getInt("id");
					buffer.putInt(resResult.getInt("type")); 
					buffer.putInt(resResult.getInt("house_id")); 
				}
				// The subquery repeats the credential check, so the flag byte is 0 whenever the
				// log-in failed.
				sQuery = "SELECT * FROM users_chars WHERE id IN ( SELECT id FROM users WHERE login=? AND password=?)";
				resResult = prepare(sQuery, command.get(0), command.get(1)).executeQuery();
				if (!resResult.next()) buffer.put( (byte)0);
				else buffer.put( (byte)1);
				user.sendCommand(2,buffer.array(),buffer.position());
				System.out.println("C02 send: log-in accepted");
				System.out.println("Query send: " + sQuery);
				break;
			case 3: //CL_CHAR_INFO
				// Before log-in, nUserID is null and equals returns false, so character requests
				// from unauthenticated users or for other accounts are dropped without a reply.
				if(!command.get(0).equals(user.nUserID)) break;
				sQuery = "SELECT * FROM users_chars WHERE id=" + command.get(0);
				resResult = stState.executeQuery(sQuery);
				System.out.println("Query send: " + sQuery);
				if(!resResult.next()) break;
				do
				{
					// Skipping cids already cached keeps repeated info requests from adding the
					// same character twice.
					if(!user.checkCID(resResult.getByte("cid"))) user.addChar(KamiChar.getFromResult(resResult));
				}
				while(resResult.next());
				KamiCommand kc;
				for(KamiChar kc_tmp : user.getChars())
				{
					// removeChar keeps the array packed, so the first null ends the list.
					if(kc_tmp == null) break;
					kc = kc_tmp.getCommand();
					// Each character goes out as its own command 4. Its layout is int id, byte
					// cid, UTF name, UTF map, int posx, int posy, UTF sheet file, UTF colors, byte
					// class, byte level and four ints.
					buffer = ByteBuffer.allocate(5022);
					buffer.putInt((Integer)kc.get(0));
					buffer.put((Byte)kc.get(1));
					buffer.put(getUTF((String)kc.get(2)));
					buffer.put(getUTF((String)kc.get(3))); 
					buffer.putInt((Integer)kc.get(4)); 
					buffer.putInt((Integer)kc.get(5));
					buffer.put(getUTF((String)kc.get(6)));
					buffer.put(getUTF((String)kc.get(7)));
					buffer.put((Byte)kc.get(8));
					buffer.put((Byte)kc.get(9));
					buffer.putInt((Integer)kc.get(10));
					buffer.putInt((Integer)kc.get(11));
					buffer.putInt((Integer)kc.get(12));
					buffer.putInt((Integer)kc.get(13));
					user.sendCommand(4,buffer.array(),buffer.position()); 
					System.out.println("C04 send: character info");
				}
				break;
			case 5://CL_ADD_CHARACTER
				// The request is rejected once nCurrent has reached the array length, which means
				// every character slot is taken.
				if(!command.get(0).equals(user.nUserID) || user.nCurrent>=user.getChars().length) break;
				sQuery = "INSERT INTO users_chars(id,cid,name,map,posx,posy,sheet_file,colors,class,level,stats,hp,sp,exp,gold) VALUES(" +
						"?, ?, ?, \"w/world/start.map\", 500, 500, ?, ?, 0, 1, 0x01010101, 0x000f000f, 0x00050005, 0, 100)";
				System.out.println("Query send: " + sQuery);
				prepare(sQuery, command.get(0), command.get(1), command.get(2), command.get(3), command.get(4)).execute();
				// The new character is mirrored into the user's cache with the same defaults the
				// INSERT wrote.
				user.addChar(new KamiChar((Integer)command.get(0), (Byte)command.get(1), (String)command.get(2), (String)command.get(3), (String)command.get(4)));
				break;
			case 6: //CL_DEL_CHARACTER
				if(!command.get(0).equals(user.nUserID) || user.getChars().length<1) break;
				sQuery = "DELETE FROM users_chars WHERE id=" + command.get(0) + " AND cid=" + command.get(1);
				System.out.println("Query send: " + sQuery);
				stState.execute(sQuery);
				// removeChar leaves the cache unchanged when no cached character has that cid.
				user.removeChar((Byte)command.get(1));
				break;
			case 8: //CL_HOUSE_INFO
				// Selects houses no user owns and sends each one as a separate command 9, holding
				// an int link_id and a UTF map.
				sQuery = "SELECT * FROM houses WHERE id NOT IN (SELECT house_id FROM users)";
				resResult = stState.executeQuery(sQuery);
				while(resResult.next())
				{
					buffer = ByteBuffer.allocate(2048);
					buffer.putInt(resResult.getInt("link_id"));
					buffer.put(getUTF(resResult.getString("map")));
					user.sendCommand(9, buffer.array(), buffer.position());
					System.out.println("C08 send: house info");
				}
				break;
			case 10: //CL_CHANGE_HOUSE
				if(!command.get(0).equals(user.nUserID)) break;
				sQuery = "SELECT * FROM users WHERE id=" + command.get(0);
				System.out.println("Query send: " + sQuery);
				resResult = stState.executeQuery(sQuery);
				if(!resResult.next()) break;
				KamiWorldSave.saveHome(NormeRix.sHost, (String)command.get(2), resResult.getString("login"), (Integer)command.get(1));
				sQuery = "UPDATE users SET house_id=( SELECT id FROM houses WHERE map=? AND link_id=?) WHERE id=?";
				System.out.println("Query send: " + sQuery);
				// Only the text after the last '/' is matched against houses.map. "a/b/home.map"
				// becomes "home.map", and a path with no slash is kept whole because lastIndexOf
				// returns -1.
				prepare(sQuery,
						((String)command.get(2)).substring(((String)command.get(2)).lastIndexOf('/')+1),
						command.get(1), command.get(0)).execute();
				break;
			case 11: //CL_JOIN_GAME
				sQuery = "SELECT * FROM users WHERE id IN (SELECT id FROM users_chars WHERE id=? AND cid=?) AND login=?";
				resResult = prepare(sQuery, command.get(0), command.get(1), command.get(2)).executeQuery();
				buffer = ByteBuffer.allocate(2048);	
				// The client receives the string "-1" when the id, cid and login do not match, and
				// sWorldIP otherwise.
				if(!resResult.next()) buffer.put(getUTF("-1"));
				else buffer.put(getUTF(sWorldIP));
				user.sendCommand(12, buffer.array(), buffer.position());
				System.out.println("C12 send: redirecting to the KamiWorld");
				System.out.println("Query send: " + sQuery);
				break;
			case 0x3c706f6c: // "<pol": Flash cross-domain policy request
				buffer = ByteBuffer.allocate(4096);	
				// The policy text plus a terminating zero byte is written raw, with no command id
				// in front, bypassing sendCommand. getBytes uses the platform default charset.
				buffer.put((((String)command.get(0))+'\0').getBytes());
				user.getStream().write(buffer.array(), 0, buffer.position());
				break;
			default:
				System.out.println("Unknow command ID: " + command.getID() + ". No Respond send");
				// Throwing IOException makes KamiUser.process close the connection.
				throw new IOException();
		}
	}
	/**
	 * The caller has already consumed the int id. Fields are read in the exact order the client
	 * writes them, and an unknown id yields a command with no fields.
	 */
	public KamiCommand parse(int id, DataInputStream input) throws IOException
	{
		KamiCommand kc = new KamiCommand();
		kc.setID(id); 
		switch(id) 
		{
			case 0x01: //CL_Check_Password
				kc.set(0,input.readUTF()); //login
				kc.set(1,input.readUTF()); //pass
				break;
			case 0x03: //CL_CHAR_INFO
				kc.set(0,input.readInt()); //id
				break;
			case 0x05: //CL_ADD_CHARACTER
				kc.set(0,input.readInt()); //id
				kc.set(1,input.readByte()); //cid
				kc.set(2,input.readUTF()); //name
				kc.set(3,input.readUTF()); //file
				kc.set(4,input.readUTF()); //colors
				break;
			case 0x06: //CL_DEL_CHARACTER
				kc.set(0,input.readInt()); //id
				kc.set(1,input.readByte()); //cid
				break;
			case 0x08: //CL_HOUSE_INFO
				break;
			case 0x0A: //CL_CHANGE_HOUSE
				kc.set(0,input.readInt()); //id
				kc.set(1,input.readInt()); //link_id
				kc.set(2,input.readUTF()); //kamihouse_map
				break;
			case 0x0B: //CL_JOIN_GAME
				kc.set(0,input.readInt()); //id
				kc.set(1,input.readByte()); //cid
				kc.set(2,input.readUTF()); //login
				break;
			case 0x3c706f6c: // "<pol": Flash cross-domain policy request
				int ch = -1;
				// skip the rest of the request up to its terminating zero byte (or end of stream)
				do ch = input.read(); while(ch > 0);
				kc.set(0,"<?xml version=\"1.0\"?><cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"*\" /></cross-domain-policy>");
				break;
			default:
				System.out.println("Unknow command ID: " + id);
				break;
		}
		return kc;
	}
	/* Same encoding as DataOutputStream.writeUTF: two length bytes followed by modified UTF-8 */
	private byte[] getUTF(String text) throws IOException
	{
		// Characters 1 to 0x7F take one byte, 0 and up to 0x7FF take two, and higher ones take
		// three. For "é" (0xE9) the output is 00 02 C3 A9.
		int strlen = text.length();
        int utflen = 0;
        int c, count = 0;

        for (int i = 0; i < strlen; i++) 
        {
        	c = text.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) utflen++;
            else if (c>0x07FF) utflen += 3;
            else utflen += 2;
        }
        // The two-byte length prefix caps the encoded size at 65535 bytes.
        if (utflen > 65535) throw new UTFDataFormatException("encoded string too long: " + utflen + " bytes");

        byte[] bytearr = new byte[utflen+2];
        bytearr[count++] = (byte) ((utflen >>> 8) & 0xFF);
        bytearr[count++] = (byte) ((utflen >>> 0) & 0xFF);

        int i = 0;
        for (i=0; i<strlen; i++)  // optimized for initial run of ASCII Chars
        {
        	c = text.charAt(i);
            if (!((c >= 0x0001) && (c <= 0x007F))) break;
            bytearr[count++] = (byte) c;
        }

        // Resumes at the first non-ASCII character that the fast loop stopped on.
        for (;i < strlen; i++)
        {
        	c = text.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) 
            {
                bytearr[count++] = (byte) c;
            } 
            else if (c>0x07FF) 
            {
                bytearr[count++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                bytearr[count++] = (byte) (0x80 | ((c >>  6) & 0x3F));
                bytearr[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
            } 
            else 
            {
                bytearr[count++] = (byte) (0xC0 | ((c >>  6) & 0x1F));
                bytearr[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
            }
        }
        return bytearr;
	}
}
