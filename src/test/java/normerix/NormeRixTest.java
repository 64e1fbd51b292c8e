/*
 * Runs the game server in a background thread and checks it over its socket the way a game client
 * would, with every check ending in assertions on the replies or on database rows. startServer
 * runs once before any test: it loads the config into hmConfig, opens conDB, clears rows left by
 * earlier runs and waits until the port accepts connections. Each test seeds rows through addUser,
 * addHouse and addChar, drives the server with a Client that writes big-endian ints, single bytes
 * and writeUTF strings, and reads the reply fields back in the same order. Some tests then read
 * the stored result through row().
 */
package normerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/* Runs the server as `NormeRix` starts it and speaks to it on its socket as a game client does */
public class NormeRixTest 
{
	/**
	 * Filled by KamiConfig.readConfig in startServer; the tests read the keys database, use, name,
	 * pass, redirect and hostname from it.
	 */
	static HashMap<String, String> hmConfig = new HashMap<>();
	/**
	 * The one connection that every SQL helper uses; it is null until startServer has run.
	 */
	static Connection conDB;
	
	@BeforeClass
	public static void startServer() throws Exception
	{
		new KamiConfig().readConfig(hmConfig);
		conDB = DriverManager.getConnection("jdbc:mysql://" + hmConfig.get("database") + "/" + hmConfig.get("use"), hmConfig.get("name"), hmConfig.get("pass"));
		// Character rows go first because the subquery finds them through users; deleting users
		// first would leave these rows unreachable by this query.
		sql("DELETE FROM users_chars WHERE id IN (SELECT id FROM users WHERE login LIKE 'test%')");
		sql("DELETE FROM users WHERE login LIKE 'test%'");
		sql("DELETE FROM houses WHERE map LIKE 'test%'");
		// A daemon thread lets the JVM exit after the tests even though the server keeps running.
		Thread server = new Thread(() -> NormeRix.main(new String[0]));
		server.setDaemon(true);
		server.start();
		// Up to 100 tries with 100 ms sleeps gives the server about 10 seconds to bind; a refused
		// connect throws IOException and leads to the next try.
		for(int i=0;i<100;i++)
		{
			try(Client c = new Client()) { c.send(-1); return; }
			catch(IOException ex) { Thread.sleep(100); }
		}
		fail("The server does not listen on 31337");
	}
	@Test
	public void startServesEveryConnectedClient() throws Exception
	{
		int id = addUser("testStart", 0, 0);
		try(Client first = new Client(); Client second = new Client())
		{
			// The second socket logs in while the first is still open and silent, so a server that
			// served only one connection at a time would make these reads hit the 5000 ms timeout.
			second.send(1, "testStart", "pw");
			first.send(1, "testStart", "pw");
			for(Client c : new Client[]{ second, first })
			{
				assertEquals(2, c.in.readInt());
				assertEquals(id, c.in.readInt());
			}
		}
	}
	@Test
	public void logInAnswersTheAccountOrMinusOneForAWrongPassword() throws Exception
	{
		int id = addUser("testLogin", 3, 7);
		addChar(id, 1, "testHero");
		try(Client c = new Client())
		{
			c.send(1, "testLogin", "pw");
			// The reply is 2, the id, type and house, then one byte, which is 1 here with one
			// character stored.
			assertEquals("2 " + id + " 3 7 1", c.readInts(4) + c.in.readByte());
			c.send(1, "testLogin", "wrong");
			// A wrong password gets -1 fields on the same connection, which stays open.
			assertEquals("2 -1 -1 -1 0", c.readInts(4) + c.in.readByte());
		}
	}
	@Test
	public void listCharactersSendsEachCharacter() throws Exception
	{
		int id = addUser("testList", 0, 0);
		addChar(id, 2, "testListed");
		try(Client c = new Client())
		{
			c.logIn("testList");
			c.send(3, id);
			// The 0 inserted by addChar does not appear in this reply.
			assertEquals("4 " + id + " 2 testListed w/m.map 10 20 sheet.png blue 3 4 5 6 7 8", c.readChar());
		}
	}
	@Test
	public void addCharacterStoresTheStartValuesUpToFiveCharacters() throws Exception
	{
		int id = addUser("testAdd", 0, 0);
		// Slots 2 to 5 are filled, so of the three adds below only slot 1 is expected to be
		// stored.
		for(int cid=2;cid<=5;cid++) addChar(id, cid, "testHad");
		try(Client c = new Client())
		{
			c.logIn("testAdd");
			c.send(3, id);
			// Consumes the four listed characters so that the next read starts at the join reply.
			for(int i=0;i<4;i++) c.readChar();
			c.send(5, id, (byte)6, "testTooLong".repeat(9), "sheet.png", "red");
			c.send(5, id, (byte)1, "testAdded", "sheet.png", "red");
			c.send(5, id, (byte)7, "testSixth", "sheet.png", "red");
			// Adds get no reply, so the join answer is read first, and only then does the test
			// check the rows.
			assertEquals(hmConfig.get("redirect"), c.join(id, 1, "testAdd"));
		}
		assertEquals("5", row("SELECT COUNT(*) FROM users_chars WHERE id=?", id));
		assertEquals("testAdded w/world/start.map 500 500 sheet.png red 0 1 16843009 983055 327685 0 100",
				row("SELECT name,map,posx,posy,sheet_file,colors,class,level,stats,hp,sp,exp,gold FROM users_chars WHERE id=? AND cid=1", id));
	}
	@Test
	public void deleteCharacterRemovesTheRow() throws Exception
	{
		int id = addUser("testDelete", 0, 0);
		addChar(id, 1, "testDeleted");
		try(Client c = new Client())
		{
			c.logIn("testDelete");
			c.send(3, id);
			c.readChar();
			c.send(6, id, (byte)1);
			assertEquals("-1", c.join(id, 1, "testDelete"));
		}
		// null means the query found no row at all.
		assertEquals(null, row("SELECT name FROM users_chars WHERE id=?", id));
	}
	@Test
	public void houseInfoListsOnlyFreeHouses() throws Exception
	{
		// The generated house id is stored as the owner's house_id, which marks that house as
		// taken.
		addUser("testOwner", 0, addHouse(1, "testOwned.map"));
		addHouse(2, "testFree.map");
		try(Client c = new Client())
		{
			List<String> free = c.freeHouses();
			assertTrue(free.contains("2 testFree.map"));
			assertFalse(free.contains("1 testOwned.map"));
		}
	}
	@Test
	public void changeHouseSavesTheHomeAndTakesTheHouse() throws Exception
	{
		int id = addUser("testMover", 0, 0);
		int house = addHouse(3, "testHome.map");
		try(Client c = new Client())
		{
			c.logIn("testMover");
			// Command 10 carries the id, the link 3 and the map path; freeHouses below also waits
			// for the server to answer before the checks.
			c.send(10, id, 3, "w/houses/testHome.map");
			assertFalse(c.freeHouses().contains("3 testHome.map"));
		}
		// house_id holds the generated row id of the house, not its link 3.
		assertEquals("" + house, row("SELECT house_id FROM users WHERE id=?", id));
		assertEquals(List.of("map=w/houses/testHome.map", "link=3"),
				Files.readAllLines(Path.of(hmConfig.get("hostname"), "homes", "testMover.cfg")));
	}
	@Test
	public void joinGameRedirectsOnlyTheLoginsOwnCharacter() throws Exception
	{
		int id = addUser("testJoin", 0, 0);
		addUser("testStranger", 0, 0);
		addChar(id, 1, "testJoiner");
		try(Client c = new Client())
		{
			assertEquals(hmConfig.get("redirect"), c.join(id, 1, "testJoin"));
			// testStranger exists, but the id belongs to testJoin, so the answer is -1.
			assertEquals("-1", c.join(id, 1, "testStranger"));
		}
	}
	@Test
	public void policyRequestIsAnsweredWithThePolicy() throws Exception
	{
		try(Client c = new Client())
		{
			c.out.writeBytes("<policy-file-request/>\0");
			c.out.flush();
			ByteArrayOutputStream policy = new ByteArrayOutputStream();
			int b;
			while((b = c.in.read()) > 0) policy.write(b);
			assertEquals(0, b);
			assertTrue(policy.toString().startsWith("<?xml version=\"1.0\"?><cross-domain-policy><allow-access-from domain=\"*\""));
		}
	}
	@Test
	public void idleClientIsAskedToKeepAliveAndStaysConnected() throws Exception
	{
		try(Client c = new Client())
		{
			// The default 5000 ms read timeout is raised so that the keep-alive 0x14 can arrive
			// while the client stays silent.
			c.sSocket.setSoTimeout(15000);
			assertEquals(0x14, c.in.readInt());
			c.send(0x15);
			// A normal join answer after the 0x15 reply shows that the connection is still being
			// served.
			assertEquals("-1", c.join(0, 0, ""));
		}
	}
	@Test
	public void disconnectClosesTheConnection() throws Exception
	{
		try(Client c = new Client())
		{
			c.send(-1);
			assertEquals(-1, c.in.read());
		}
	}
	@Test
	public void unknownCommandClosesTheConnection() throws Exception
	{
		try(Client c = new Client())
		{
			c.send(99);
			assertEquals(-1, c.in.read());
		}
	}
	@Test
	public void commandAfterTheDatabaseDroppedIsAnswered() throws Exception
	{
		int id = addUser("testReconnect", 0, 0);
		// Kills every other session of the configured user, the server's included; CONNECTION_ID()
		// spares conDB.
		ResultSet res = prepare("SELECT id FROM information_schema.PROCESSLIST WHERE user=? AND id<>CONNECTION_ID()", hmConfig.get("name")).executeQuery();
		while(res.next()) sql("KILL ?", res.getLong(1));
		try(Client c = new Client())
		{
			c.send(1, "testReconnect", "pw");
			assertEquals("2 " + id + " 0 0 0", c.readInts(4) + c.in.readByte());
		}
	}
	
	static class Client implements AutoCloseable
	{
		Socket sSocket;
		DataInputStream in;
		DataOutputStream out;
		
		Client() throws IOException
		{
			sSocket = new Socket("localhost", 31337);
			// A missing reply fails the test after 5 seconds instead of blocking it.
			sSocket.setSoTimeout(5000);
			in = new DataInputStream(sSocket.getInputStream());
			out = new DataOutputStream(new BufferedOutputStream(sSocket.getOutputStream()));
		}
		/**
		 * Integer fields become 4-byte ints, Byte fields single bytes, and anything else is cast
		 * to String and written with a 2-byte length, so a one-byte field needs a (byte) cast.
		 */
		void send(Object... fields) throws IOException
		{
			for(Object field : fields)
			{
				if(field instanceof Integer) out.writeInt((Integer)field);
				else if(field instanceof Byte) out.writeByte((Byte)field);
				else out.writeUTF((String)field);
			}
			// The stream is buffered, so nothing reaches the server until this flush; a whole
			// command goes out together.
			out.flush();
		}
		void logIn(String login) throws IOException
		{
			// The 4 ints and the byte of the login reply are discarded.
			send(1, login, "pw");
			readInts(4);
			in.readByte();
		}
		String readInts(int count) throws IOException
		{
			String s = "";
			// Each int is followed by a space, e.g. count 2 gives "4 9 ", so callers can append
			// further fields; readChar trims the last one.
			for(int i=0;i<count;i++) s += in.readInt() + " ";
			return s;
		}
		String readChar() throws IOException
		{
			return readInts(2) + in.readByte() + " " + in.readUTF() + " " + in.readUTF() + " " + readInts(2) + in.readUTF() + " " + in.readUTF()
					+ " " + in.readByte() + " " + in.readByte() + " " + readInts(4).trim();
		}
		String join(int id, int cid, String login) throws IOException
		{
			// Command 11 takes the id, the slot as a byte and the login; the reply 12 is followed
			// by the redirect string or "-1".
			send(11, id, (byte)cid, login);
			assertEquals(12, in.readInt());
			return in.readUTF();
		}
		/* Asks for the free houses, then joins with no character so that the answer 12 ends the list */
		List<String> freeHouses() throws IOException
		{
			// Sends 8 and a join with id 0 and an empty login in one flush; entries start with 9
			// until the join's 12 ends the loop.
			send(8, 11, 0, (byte)0, "");
			List<String> houses = new ArrayList<>();
			while(in.readInt() == 9) houses.add(in.readInt() + " " + in.readUTF());
			// Drops the join's string so the socket is left with no unread data.
			in.readUTF();
			return houses;
		}
		public void close() throws IOException { sSocket.close(); }
	}
	static PreparedStatement prepare(String query, Object... params) throws SQLException
	{
		// Generated keys are requested so that sql can return new auto-increment ids.
		PreparedStatement ps = conDB.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
		// JDBC parameters count from 1.
		for(int i=0;i<params.length;i++) ps.setObject(i+1, params[i]);
		return ps;
	}
	static int sql(String query, Object... params) throws SQLException
	{
		PreparedStatement ps = prepare(query, params);
		ps.executeUpdate();
		ResultSet keys = ps.getGeneratedKeys();
		// Statements that create no key, such as DELETE or KILL, return 0.
		return keys.next() ? keys.getInt(1) : 0;
	}
	static int addUser(String login, int type, int house) throws SQLException
	{
		return sql("INSERT INTO users(login,password,type,house_id) VALUES(?,'pw',?,?)", login, type, house);
	}
	static int addHouse(int link, String map) throws SQLException
	{
		return sql("INSERT INTO houses(link_id,map) VALUES(?,?)", link, map);
	}
	static void addChar(int id, int cid, String name) throws SQLException
	{
		// Positional values depend on the column order of users_chars.
		sql("INSERT INTO users_chars VALUES(?,?,?,'w/m.map',10,20,'sheet.png','blue',3,4,5,6,7,0,8)", id, cid, name);
	}
	/* The first row's columns joined by spaces, or null */
	static String row(String query, Object... params) throws SQLException
	{
		ResultSet res = prepare(query, params).executeQuery();
		if(!res.next()) return null;
		String s = "" + res.getObject(1);
		// Columns count from 1; a SQL NULL is appended as "null".
		for(int i=2;i<=res.getMetaData().getColumnCount();i++) s += " " + res.getObject(i);
		return s;
	}
}
