/*
 * Runs a thread that accepts TCP connections on a set port and hands each socket to
 * NormeRix.main.addUser. setPort must be called before start, otherwise the port stays 0.
 */
package normerix;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class KamiServerListener extends Thread 
{
	ServerSocket ss_Socket;
	Socket s_Socket;
	int nPort = 0;
	
	public KamiServerListener(){ }
	public void setPort(int port){ nPort = port; } 
	@Override
	public void run()
	{
        try 
        { 
        	// A bind or accept failure ends the whole process with status -1.
        	ss_Socket = new ServerSocket(nPort); 
        	System.out.println("Server listener: Accepting.");
            while(true)
            {
            	s_Socket = ss_Socket.accept();
            	System.out.println("New user connected.");
            	NormeRix.main.addUser(s_Socket);
            }
        } 
        catch (IOException e) { System.out.println("Accept failed: " + nPort); System.exit(-1); }
	}
	
}
