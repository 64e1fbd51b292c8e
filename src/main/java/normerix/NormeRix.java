/*
 * Entry point and main loop of the server. It reads config, opens the database connection and
 * starts the listener thread. After that a single loop polls every user's process and recreates
 * the shared Statement whenever it is found closed. The static main and sHost fields give other
 * classes access to this instance and the configured host name.
 */
package normerix;

import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

public class NormeRix 
{
	/**
	 * Idle time in milliseconds before KamiUser sends a keep-alive request.
	 */
	public final static int nTimeout = 10000;
	static public NormeRix main = null;
	static public String sHost = null;
	
	private HashMap<String, String> hmConfig;
	private ArrayList<KamiUser> aUsers;
	private KamiServerListener ksl_Listen;
	private KamiProcessor kp_Processor;
	private KamiConfig kc_Config;
	Connection conConnection; 
	Statement stState;
	private String sDBURL;
	
	int itUser = 0;
	
	public static void main(String[] args)
	{
		new NormeRix().start(31337);
	}
	public NormeRix()
	{
		NormeRix.main = this;
		hmConfig = new HashMap<>();
		kc_Config = new KamiConfig();
		aUsers = new ArrayList<>();
		ksl_Listen = new KamiServerListener();
		kp_Processor = new KamiProcessor();
	}
	public void start(int port)
	{
		kc_Config.readConfig(hmConfig);
		// Without a "redirect" entry, the join-game reply carries ".".
		if(hmConfig.get("redirect") != null) KamiProcessor.sWorldIP = hmConfig.get("redirect");
		else KamiProcessor.sWorldIP = ".";
		sHost = hmConfig.get("hostname");
        try 
        {
               Class.forName("com.mysql.jdbc.Driver").newInstance();
               // Built from the config keys database, use, name and pass.
               sDBURL = "jdbc:mysql://"+hmConfig.get("database")+"/"+hmConfig.get("use")+"?user="+hmConfig.get("name")+"&password="+hmConfig.get("pass")+"&autoReconnect=true";
               reconnect();
        } 
        catch (InstantiationException ex) 
        {
        	System.out.println("SQL Connection failed - Class not found."); System.exit(-1);
        } 
        catch (IllegalAccessException ex) 
        {
        	System.out.println("SQL Connection failed - Class not found."); System.exit(-1);
        }
        catch (ClassNotFoundException e) 
        {
        	System.out.println("SQL Connection failed - Class not found."); System.exit(-1);
        }
		ksl_Listen.setPort(port);
		ksl_Listen.start();
		while(true)
		{
			itUser = 0;
			while(itUser<aUsers.size()) //User process
			{
				// A removed user shifts the list left, so decrementing and then incrementing
				// processes the user that slid into the same index. If index 2 is removed, the old
				// index 3 runs next at 2.
				if(aUsers.get(itUser).process()) itUser --;
				itUser++;
			}
			try
			{
				// A closed statement is replaced and handed to the processor before the next pass.
				if(stState.isClosed())
				{
					stState = getStatement();
					kp_Processor.setStatement(stState);
				}
				// A 10 ms pause per pass keeps the polling loop from spinning.
				Thread.sleep(10); Thread.yield();
			}
			catch(SQLException ex)
			{
				System.out.println("SQLStatement state check (closed?) failed.");
			}
			catch(Exception ec)
			{
				System.out.println("Unknow error :" + ec.toString());
			}
		}
	}
	public void addUser(Socket socket)
	{
		try { aUsers.add(new KamiUser(socket,kp_Processor)); System.out.println("Current amount of users: " + aUsers.size()); }
		catch (IOException ex) { System.out.println("New user failed to connect.");	}	
	}
	public void removeUser(KamiUser u)
	{
		aUsers.remove(u);
		System.out.println("Current amount of users: " + aUsers.size());
	}
	/**
	 * Failure to create a statement ends the process, so the null return is never reached in that
	 * case.
	 */
	public Statement getStatement()
	{
		try	{ return conConnection.createStatement(); }
		catch (SQLException ex) { System.exit(-1); }
		return null;
	}
	public void connect()
	{
		System.out.println("[NormeRix::connect] Establishing a mysql connection");
		try
		{
			// isValid(0) waits with no timeout, and the old connection is closed only if it is
			// still valid.
			if(conConnection != null && conConnection.isValid(0)) conConnection.close();
			conConnection = DriverManager.getConnection(sDBURL);
			stState = conConnection.createStatement();
		}
		catch(Exception e) { System.out.println("SQL Connection failed - Unknow error."); System.exit(-1); }
		kp_Processor.setStatement(stState);
	}
	/**
	 * Static so that KamiUser can trigger a reconnect without a reference to the server.
	 */
	static public void  reconnect()
	{
		NormeRix.main.connect();
	}
}
