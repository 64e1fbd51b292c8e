package normerix;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class KamiWorldSave 
{
	/* Saves the player's home as <host>/homes/<login>.cfg, in the key=value form KamiConfig reads */
	static void saveHome(String host, String map, String login, int link) throws IOException
	{
		File fFile = new File(host, "homes/" + login + ".cfg");
		// Creates the homes directory on the first save, because FileWriter fails when the parent
		// is missing.
		fFile.getParentFile().mkdirs();
		try(FileWriter writer = new FileWriter(fFile))
		{
			writer.write("map=" + map + "\nlink=" + link + "\n");
		}
	}
}
