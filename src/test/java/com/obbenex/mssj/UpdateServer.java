package com.obbenex.mssj;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The update server of the launcher's tests, on 127.0.0.1: it serves the files put into it,
  * answers 404 to any other, and keeps the paths asked for and the forms posted to it. */
class UpdateServer
{
	HttpServer				m_Server;
	Map<String, byte[]>		m_Files = new ConcurrentHashMap<String, byte[]>();
	List<String>			m_Requests = Collections.synchronizedList(new ArrayList<String>());
	List<String>			m_Posts = Collections.synchronizedList(new ArrayList<String>());
	
	UpdateServer() throws IOException
	{
		m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_Server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring(1);
			m_Requests.add(name);
			byte[] data = m_Files.get(name);
			if (exchange.getRequestMethod().equals("POST"))
			{
				m_Posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				data = "ok".getBytes(StandardCharsets.UTF_8);
			}
			if (data == null)
			{
				exchange.sendResponseHeaders(404, -1);
			}
			else
			{
				exchange.sendResponseHeaders(200, data.length);
				exchange.getResponseBody().write(data);
			}
			exchange.close();
		});
		m_Server.start();
	}
	
	String URL(String name)
	{
		return "http://127.0.0.1:" + m_Server.getAddress().getPort() + "/" + name;
	}
	
	void Put(String name, byte[] data)
	{
		m_Files.put(name, data);
	}
	
	void Put(String name, String text)
	{
		Put(name, text.getBytes(StandardCharsets.UTF_8));
	}
	
	/** version.txt naming the given APK, versions and news, with the other fields filled. */
	void PutVersion(String apk, String version, String versionMini, String news)
	{
		String text = "uc:" + apk + ",1000\nbaseversion:1\nversion:" + version + "\nversionmini:" + versionMini + "\nurl:" + URL("");
		Put("version.txt", text + (news == null ? "" : "\nnews:" + news) + "\n");
	}
	
	/** A package of stored entries, each with its size in the local header: name, content, name, content… */
	static byte[] Zip(String... namesAndContents) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.setMethod(ZipOutputStream.STORED);
		for (int i = 0; i < namesAndContents.length; i += 2)
		{
			byte[] data = namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8);
			ZipEntry entry = new ZipEntry(namesAndContents[i]);
			CRC32 crc = new CRC32();
			crc.update(data);
			entry.setSize(data.length);
			entry.setCompressedSize(data.length);
			entry.setCrc(crc.getValue());
			zip.putNextEntry(entry);
			zip.write(data);
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}
	
	/** A package of deflated entries, each with its sizes in a data descriptor after its data. */
	static byte[] ZipWithDescriptors(String... namesAndContents) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndContents.length; i += 2)
		{
			zip.putNextEntry(new ZipEntry(namesAndContents[i]));
			zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}
	
	void Stop()
	{
		m_Server.stop(0);
	}
}
