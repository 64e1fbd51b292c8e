/*
 * Finds a key=value settings file and loads its entries into a map. Either constructor tries the
 * name as given, then under ./dist, then in the parent directory, and keeps the last candidate
 * even if it does not exist.
 */
package normerix;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Scanner;

public final class KamiConfig 
{
	private File fFile = null;
	/* Looks for the file in the working directory, then in ./dist, then in the parent directory */
	public KamiConfig()
	{
		fFile = new File("config.cfg");
		if(!fFile.exists())
		{
			fFile = new File("./dist/config.cfg");
			if(!fFile.exists())
			 fFile = new File("../config.cfg");
		}
	}
	public KamiConfig(String file)
	{
		fFile = new File(file);
		if(!fFile.exists())
		{
			fFile = new File("./dist/"+file);
			if(!fFile.exists())
			 fFile = new File("../"+file);
		}
	}
	/**
	 * Each line is split on "=" and only the first two pieces are kept, so "a=b=c" stores a as b,
	 * lines without "=" are skipped and a repeated key overwrites the earlier one. A missing file
	 * ends the process with status -1.
	 */
	public final void readConfig(HashMap config)
	{
		Scanner scanner = null;
		String[] vars = null;
		try 
		{
			scanner = new Scanner(fFile); 
			while(scanner.hasNextLine())
			{
				vars = scanner.nextLine().split("=");
				if(vars != null && vars.length>1)	config.put(vars[0].trim(),vars[1].trim());
			}
			scanner.close();
		}
		catch (FileNotFoundException ex) { System.out.println("Config.cfg not found! (" + fFile.getAbsolutePath() + ")"); System.exit(-1);}
	}
}
