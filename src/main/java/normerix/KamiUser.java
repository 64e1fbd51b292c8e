/*
 * Serves one client connection and holds its streams, the logged-in account id, up to five cached
 * characters and the time of last activity. The main loop calls process repeatedly. Each call
 * reads a command id, has KamiProcessor parse and answer it, then flushes. When the client has
 * been idle too long, it sends a keep-alive request and blocks until the client answers.
 */
package normerix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.SQLException;

public class KamiUser 
{
	Socket sSocket;
	DataInputStream isInput;
	DataOutputStream osOutput;
	KamiProcessor kp_Processor;
	KamiCommand kc_Command;
	KamiChar[] kc_Chars;
	byte nCurrent; //next free slot in kc_Chars
	
	int nID;
	Integer nUserID; //id of the logged-in account, null before a log-in
	long nLastActivity;
	
	public KamiUser(Socket socket, KamiProcessor processor) throws IOException
	{
		kp_Processor = processor;
		sSocket = socket;
		osOutput = new DataOutputStream(sSocket.getOutputStream());
		isInput = new DataInputStream(sSocket.getInputStream());
		nCurrent = 0;
		kc_Chars = new KamiChar[5]; //Set maximum number of player chars to 5
		nLastActivity = System.currentTimeMillis();
	}
	/**
	 * A true result means close() already removed this user from NormeRix's list, so the caller
	 * must adjust its index.
	 */
	public boolean process() //Returns true when the user was closed and removed
	{
		try
		{
			if(!sSocket.isConnected() || sSocket.isClosed() || sSocket.isInputShutdown() || sSocket.isOutputShutdown())
			{
				close();
				return true;
			}
			nID = -1;
			// kc_Command is cleared only after respond succeeds, so a SQLException leaves it set,
			// and the recursive call made after the reconnect replays it here.
			if(kc_Command != null) //retry a command left over from a failed attempt
			{
				System.out.println("[KamiUser::process] Reparsing command : " + kc_Command.toString());
				KamiCommand kc = kc_Command;
				kc_Command = null; //retried once only
				kp_Processor.respond(kc, this);
				osOutput.flush();
				nLastActivity = System.currentTimeMillis();
			}
			// available() only looks at bytes already received, but once an id is read,
			// readCommand blocks until all of the command's fields arrive.
			if(isInput.available()>0)
			{
				nID = isInput.readInt();
				if(nID == -1)
				{
					close();
					return true;
				}
				readCommand();
			}
			else if(System.currentTimeMillis()>nLastActivity + NormeRix.nTimeout)
			{
				osOutput.writeInt(0x14); //keep-alive request
				osOutput.flush();
				nID = isInput.readInt();
				if(nID == -1)
				{
					close();
					return true;
				}
				else if (nID == 0x15)
				{
					nLastActivity = System.currentTimeMillis();
				}
				else readCommand();
			}
			kc_Command = null; 
		}
		catch(IOException ex) { System.out.println("Failed to read or write to Stream. Message: "+ ex); close(); return true;}
		catch(SQLException ex) { System.out.println("Failed to process requested command. Message: "+ ex); NormeRix.reconnect(); return process(); }
		catch(Exception ex) { System.out.println("Unknow error. Message: "+ ex); close(); return true;}
		return false;
	}
	private void readCommand() throws SQLException, IOException
	{
		kc_Command = kp_Processor.parse(nID, isInput);
		System.out.println("Command recived: " + kc_Command.toString());
		kp_Processor.respond(kc_Command, this);
		osOutput.flush();
		kc_Command = null;
		nLastActivity = System.currentTimeMillis();
	}
	/**
	 * Writes the int id followed by the first size bytes of buff. Nothing is sent if the socket is
	 * no longer usable.
	 */
	public void sendCommand(int id, byte[] buff, int size) throws IOException 
	{ 
		if(sSocket.isConnected() && !sSocket.isClosed() && !sSocket.isInputShutdown() && !sSocket.isOutputShutdown())
		{
			osOutput.writeInt(id);
			osOutput.write(buff, 0, size);
			osOutput.flush();
		}
	}
	public boolean checkCID(int cid)
	{
		for(KamiChar kc : kc_Chars ) if(kc != null && kc.getCID() == cid) return true;
		return false;
	}
	public OutputStream getStream()
	{
		return osOutput;
	}
	public void addChar(KamiChar kc)
	{
		kc_Chars[nCurrent] = kc;
		nCurrent ++;
	}
	/**
	 * Finds the first slot with that cid, shifts later slots left and clears the last one. For
	 * [A,B,C,null,null], removing B gives [A,C,null,null,null] and nCurrent goes from 3 to 2.
	 */
	public void removeChar(byte cid)
	{
		byte i = 0;
		while(i<kc_Chars.length && (kc_Chars[i] == null || kc_Chars[i].getCID() != cid)) i++;
		if(i == kc_Chars.length) return;
		while(i+1 < kc_Chars.length) { kc_Chars[i] = kc_Chars[i+1]; i++; }
		kc_Chars[i] = null;
		nCurrent --;
		
	}
	public KamiChar[] getChars() { return kc_Chars; }
	/**
	 * Each close is tried separately so that one failure does not skip the others, and the user is
	 * always removed from the server list.
	 */
	private void close()
	{
		try{ isInput.close(); } 		catch (Exception ec){ System.out.println("Failed to close Input"); }
		try{ osOutput.close(); } 		catch (Exception ec){ System.out.println("Failed to close Output"); }
		try{ sSocket.close(); } 		catch (Exception ec){ System.out.println("Failed to close Socket"); }
		System.out.println("User disconnected."); 
		NormeRix.main.removeUser(this);
	}
			
}
