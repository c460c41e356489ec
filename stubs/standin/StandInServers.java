// Stand-in for the servers the app talks to, for the tests only: the backup server
// (HTTP at backup.example, FTP at ftp.backup.example) and the manga sites, all on 127.0.0.1.
// HTTP serves <folder>/<host>/<path> by the request's Host (a folder's index.html for a folder),
// and 404 otherwise and for every path under /Data/, so the owner tag is never served.
// FTP (Apache FtpServer) has the one account the app logs in with, at home <folder>/backup.example/MangaDB.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class StandInServers
{
	public static File folder;
	
	public static synchronized File start() throws Exception
	{
		if(folder == null)
		{
			File root = Files.createTempDirectory("standin").toFile();
			startHttp(root);
			startFtp(root);
			folder = root;
		}
		return folder;
	}
	
	private static void startHttp(final File root) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange ->
		{
			String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
			String path = exchange.getRequestURI().getPath();
			File file = new File(root, host + path);
			if(file.isDirectory()) file = new File(file, "index.html");
			if(path.startsWith("/Data/") || !file.isFile())
			{
				exchange.sendResponseHeaders(404, -1);
			}
			else
			{
				String type = URLConnection.guessContentTypeFromName(file.getName());
				exchange.getResponseHeaders().set("Content-Type", type != null ? type : "text/html; charset=UTF-8");
				boolean head = exchange.getRequestMethod().equals("HEAD");
				exchange.sendResponseHeaders(200, head ? -1 : file.length());
				if(!head)
				{
					try(OutputStream os = exchange.getResponseBody())
					{
						Files.copy(file.toPath(), os);
					}
				}
			}
			exchange.close();
		});
		server.start();
	}
	
	private static void startFtp(File root) throws Exception
	{
		File home = new File(root, "backup.example/MangaDB");
		new File(home, "MangaFrench").mkdirs();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("user@backup.example");
		user.setPassword("YOUR_FTP_PASSWORD");
		user.setHomeDirectory(home.getPath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		factory.createServer().start();
	}
}
