/*
 * Serves file resources: after an access-token check, handleRequest routes the function name to
 * create, delete, delete-all, list, or a per-id read or upload, taking either JSON params or
 * multipart form items. Each file is a row in the "files" table of the FileDB database plus a file
 * named by that row's id in the app's external files directory. Creation derives the id from
 * Hash.md5 of size, download path and creation time, and retries with a fresh timestamp until no
 * row holds it. An upload may stop short of the declared size and be continued later through the
 * per-id path from a seek offset. The create, delete and per-id methods are synchronized, so they
 * run one at a time and can share the date formatter.
 */
package com.norrelio.adapi.servlet;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.norrelio.json.JSONUtil;
import com.norrelio.util.Hash;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.util.Streams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileSeviceSevlet  extends  AdapiServlet {
	/**
	 * One shared formatter. It is not thread-safe, and every writer resets its time zone before
	 * use, so only the synchronized methods should touch it. The milliseconds are followed by four
	 * zeros, so the fraction has seven digits.
	 */
	private SimpleDateFormat ISO8601FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'0000Z'");
	private final String TAG = "FileSeviceSevlet";
	/**
	 * The id depends only on its input, so the same size, path and millisecond timestamp give the
	 * same id; this is why both create methods look the id up in the table and regenerate it on a
	 * hit.
	 */
	private String generateID(String str){
		return Hash.md5(str);
	}
	
	/**
	 * Accepts a name only if it is non-empty, is not "." or "..", and File.getName returns it
	 * unchanged, meaning it has no directory part; "a/b" gives "b" and is rejected. Only names
	 * that pass are used to build a File under the files directory for deletion.
	 */
	private boolean isPlainName(String id){
		return id.length() > 0 && !id.equals(".") && !id.equals("..") && new File(id).getName().equals(id);
	}
	
	/**
	 * Copies every column of the cursor's current row into jsonObject, so the caller must already
	 * have moved the cursor onto a row. fileSize and transferredSize become longs, completed
	 * becomes true for any value above zero, and every other column is read as a string.
	 */
	private void generateFileResource(JSONObject jsonObject, Cursor c) throws JSONException{
		for(int i=0;i<c.getColumnCount();i++){
			String columnName = c.getColumnName(i);
			if(columnName.equals("fileSize") || columnName.equals("transferredSize")){
				jsonObject.put(columnName, c.getLong(i));
			}else if(columnName.equals("completed")){
				int completed = c.getInt(i);
				jsonObject.put(columnName, completed > 0);
			}else{
				jsonObject.put(columnName, c.getString(i));	
			}
		}
	}
	
	/**
	 * jsonObject already holds the request fields, so the reply echoes them with these four added.
	 * transferredSize is put as a string here, while the read path in generateFileResource returns
	 * it as a number.
	 */
	private void updateFileResource(JSONObject jsonObject, String id, String createdDate, String transferredSize, boolean completed) throws JSONException{
		jsonObject.put("id", id);
		jsonObject.put("createdDate", createdDate);
		jsonObject.put("transferredSize", transferredSize);
		jsonObject.put("completed", completed);		
	}	
	//create an empty file and its DB record from the parameters
	private synchronized JSONObject norrelioNewFile(JSONObject jsonObject) throws IOException, JSONException{
		String id;
		String etag = JSONUtil.getString(jsonObject, "etag");
		String mimeType = JSONUtil.getString(jsonObject, "mimeType");
		String createdDate;
		ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
		createdDate = ISO8601FORMAT.format(new Date());
		Log.d("Time:",createdDate);
		String modifiedDate = JSONUtil.getString(jsonObject, "modifiedDate");
		String downloadPath = JSONUtil.getString(jsonObject, "downloadPath");
		Long fileSize = JSONUtil.getLong(jsonObject, "fileSize");
		Long transferredSize = JSONUtil.getLong(jsonObject, "transferredSize");

		// Only fileSize and downloadPath are required; etag, mimeType and modifiedDate default to
		// empty strings and transferredSize to 0.
		if(fileSize == null || downloadPath == null){
			return new JSONObject("{'error':'Data field missed'}");
		}
		if (etag == null) etag = "";
		if (mimeType == null) mimeType = "";
		if (modifiedDate == null) modifiedDate = "";
		if (transferredSize == null) transferredSize = 0L;
		//record the file in DB with a generated id (based on fileSize,downloadPath and createdDate)
		id = generateID(String.valueOf(fileSize) + downloadPath + createdDate);
		//create resource file here
		
		File path = serverContext.getExternalFilesDir(null);
		// mkdir creates only the last directory level.
		if(!path.exists()){
			path.mkdir();
		}
		File file = new File(path, id);
		// created records whether this call made the file, so the collision loop below deletes
		// only a file it created itself.
		boolean created = file.createNewFile();
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = DatabaseWrapper.open(serverContext, "FileDB");
		
			//check duplication of id
			while(true){
				c = DatabaseWrapper.query(db, "SELECT entryid FROM files WHERE id = '" + id + "'");
				if(c.getCount() <= 0){
					break;
				}else{
					ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
					createdDate = ISO8601FORMAT.format(new Date());
					id = generateID(String.valueOf(fileSize) + downloadPath + createdDate);
					if(created){
						file.delete();
					}
					file = new File(path, id);
					created = file.createNewFile();
					c.close();
				}
				
			}
			c.close();
			
			String sql = "";
			sql += "INSERT INTO files (id, etag, mimeType, createdDate, modifiedDate, downloadPath, fileSize, transferredSize, completed) ";
			// Free-text fields go through sqlEscapeString, while id and createdDate come from the
			// hash and the formatter and are quoted directly. completed is always stored as 0
			// here, even when transferredSize equals fileSize.
			sql += "VALUES ('" + id + "'," + DatabaseUtils.sqlEscapeString(etag) + "," + DatabaseUtils.sqlEscapeString(mimeType) + ",'" + createdDate + "'," + DatabaseUtils.sqlEscapeString(modifiedDate) + "," + DatabaseUtils.sqlEscapeString(downloadPath) + "," + fileSize + "," + transferredSize + ",0);";
			DatabaseWrapper.update(db, sql);
			db.close();
			updateFileResource(jsonObject, id, createdDate, String.valueOf(transferredSize), false);
		} catch (SQLiteException e) {
			e.printStackTrace();
			if(c != null){
				c.close();
			}
			if(db != null && db.isOpen()){
				db.close();
			}
			if(file.exists()){
				file.delete();
			}
			return new JSONObject("{'error':'Data base error'}");
		}
		return jsonObject;
	}
	
	private synchronized JSONObject norrelioNewFile(FileItemIterator iter) throws IOException, JSONException, FileUploadException{
		JSONObject jsonObject = new JSONObject();
		//initialize operation parameters
		String id = "", etag = "", mimeType = "", createdDate = "", modifiedDate = "", downloadPath = "", fileSizeStr = "";
		ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
		createdDate = ISO8601FORMAT.format(new Date());
		Log.d(TAG, "start reading");
		long fileSize = 0, declaredSize = 0;
		boolean completed = false;
		boolean requiredDataReady = false;
		boolean writingSuccess = false;
		FileOutputStream fos = null;
		File file = null;
    	while (iter.hasNext()) {
    	    FileItemStream item = iter.next();
    	    String name = item.getFieldName();
    	    InputStream stream;
			try {
				stream = item.openStream();
				Log.d(TAG,"item name:"+name);
				if (item.isFormField()) {
					/*
					 * etag, 
					 * mimeType,
					 * downloadPath,
					 * modifiedDate,
					 * fileSize
					 * */
					//process the form parameter here
		            String fieldValue = Streams.asString(stream);
		            // A downloadPath outside "/user-data/" is dropped silently, so the request
		            // later fails with "Data field missed" instead of a path error.
		            if(name.equals("downloadPath")){
		            	//the downloadPath should be inside user-data 
		        		if(fieldValue.startsWith("/user-data/")){
		        			jsonObject.put(name, fieldValue);
		        		}
		        	}else{
		        		jsonObject.put(name, fieldValue);
		        	}
		            
		        	// The id is computed once both required fields are present and is recomputed,
		        	// with the same value, on each later form field, since createdDate is fixed
		        	// for the request.
		        	if(jsonObject.has("downloadPath") && jsonObject.has("fileSize")){
		        		requiredDataReady = true;
		        		id = generateID(JSONUtil.getString(jsonObject, "fileSize") + JSONUtil.getString(jsonObject, "downloadPath") + createdDate);
		        	}
		        	
		        	
				} else {
					//process the file here
					if(requiredDataReady){
						etag = (JSONUtil.getString(jsonObject, "etag") == null) ? "" : JSONUtil.getString(jsonObject, "etag");
						mimeType = (JSONUtil.getString(jsonObject, "mimeType") == null) ? "" : JSONUtil.getString(jsonObject, "mimeType");
						modifiedDate = (JSONUtil.getString(jsonObject, "modifiedDate") == null) ? "" : JSONUtil.getString(jsonObject, "modifiedDate");
						downloadPath = JSONUtil.getString(jsonObject, "downloadPath");
						fileSizeStr = JSONUtil.getString(jsonObject, "fileSize");
					}else{
						// This message does not reach the caller: requiredDataReady is still
						// false, so the check after the loop replaces it with "Data field missed".
						jsonObject = new JSONObject("{'error':'Required Data Missed'}");
						stream.close();
						break;
					}
					
					//insert file into file system with id as the filename
					
					if(!id.equals("") && downloadPath!= null && fileSizeStr != null){
    					try{
    						// The declared size must parse as a long; it is compared with the
    						// written byte count below and is later inserted into the SQL
    						// unquoted.
    						declaredSize = Long.parseLong(fileSizeStr);
    					}catch(NumberFormatException e){
    						jsonObject = new JSONObject("{'error':'File size is not a numeric'}");
    						stream.close();
    						break;
    					}
    					File path = serverContext.getExternalFilesDir(null);
						if(!path.exists()){
							path.mkdir();
						}
						file = new File(path, id);
						file.createNewFile();
						fos = new FileOutputStream(file);
						// The false argument leaves fos open, because the truncate branch below
						// still needs its channel. The return value is the number of bytes copied.
						fileSize = Streams.copy(stream, fos, false);
						// Bytes beyond the declared size are cut off and the upload counts as
						// complete. With fewer bytes, completed stays false and the rest can be
						// appended later through norrelioFileByID.
						if(declaredSize < fileSize){
							FileChannel fc = fos.getChannel();
							fc.truncate(declaredSize);
							fc.close();
							fos.close();
							Log.e("/files/new truncated", downloadPath);
							stream.close();
							completed = true;
						}else if(declaredSize == fileSize){
							completed = true;
						}
						fos.close();
						writingSuccess = true;
						//only the first file item is stored
						stream.close();
						break;
					}else{
						jsonObject = new JSONObject("{'error':'Unknown Errors'}");
						stream.close();
						break;
					}
				}
				stream.close();	
			} catch (IOException e) {
				e.printStackTrace();
				if(file != null && file.exists()){
					fileSize = file.length();
					//then delete the file and return error message
					if(declaredSize < fileSize){
						file.delete();
						jsonObject = new JSONObject("{'error':'File size is larger then declared'}");
						writingSuccess = false;
					}else{
						writingSuccess = true;
						if(declaredSize == fileSize){
							completed = true;
						}
					}
					break;
				}
			}
    	}
    	// No row is written unless the required fields arrived and a file was stored; any error
    	// object built in the loop is returned as is, except that missing fields always give "Data
    	// field missed".
    	if(!requiredDataReady || !writingSuccess){
    		if(!requiredDataReady){
    			jsonObject = new JSONObject("{'error':'Data field missed'}");
    		}
    		
    		return jsonObject;
    	}else{
    		//insert db record here
			Cursor c ;
			try {
				SQLiteDatabase db = DatabaseWrapper.open(serverContext, "FileDB");
			
				//check duplication of id
				while(true){
					c = DatabaseWrapper.query(db, "SELECT entryid FROM files WHERE id = '" + id + "'");
					if(c.getCount() <= 0){
						break;
					}else{
						ISO8601FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
						createdDate = ISO8601FORMAT.format(new Date());
						id = generateID(String.valueOf(fileSizeStr) + downloadPath + createdDate);
						File moved = new File(file.getParentFile(), id);
						file.renameTo(moved);
						file = moved;
						c.close();
					}
					
				}
				c.close();
				
				String sql = "";
				sql += "INSERT INTO files (id, etag, mimeType, createdDate, modifiedDate, downloadPath, fileSize, transferredSize, completed) ";
				// completed is stored as 1 when the written size reached or passed the declared
				// size; otherwise the row is left open for appending through norrelioFileByID.
				sql += "VALUES ('" + id + "'," + DatabaseUtils.sqlEscapeString(etag) + "," + DatabaseUtils.sqlEscapeString(mimeType) + ",'" + createdDate + "'," + DatabaseUtils.sqlEscapeString(modifiedDate) + "," + DatabaseUtils.sqlEscapeString(downloadPath) + "," + fileSizeStr + "," + fileSize + "," + ((completed) ? 1 : 0) + ");";
				DatabaseWrapper.update(db, sql);
				db.close();
				updateFileResource(jsonObject, id, createdDate, String.valueOf(fileSize), completed);
			} catch (SQLiteException e) {
				if(file != null){
					if(file.exists()){
						file.delete();
					}
				}
				return new JSONObject("{'error':'Data base error'}");
			}
			return jsonObject;
    	}
    	
	}
	
	//delete a file from db and file system, post parameters include (id)
	private synchronized JSONObject norrelioDeleteFile(JSONObject jsonObject) throws IOException, JSONException{
		// Deletes only when the id passes isPlainName. The reply is an empty object in every case,
		// whether the id was rejected, matched nothing or was removed.
		String id = JSONUtil.getString(jsonObject, "id");
		if(id != null && isPlainName(id)){
			String sql = "DELETE FROM files WHERE id=" + DatabaseUtils.sqlEscapeString(id);	
			SQLiteDatabase db = DatabaseWrapper.open(serverContext, "FileDB");
			DatabaseWrapper.update(db, sql);
			db.close();
			File file = new File(serverContext.getExternalFilesDir(null), id);
			if(file.exists()){
				file.delete();
			}
		}
		return new JSONObject();
	}
	
	private synchronized JSONObject norrelioDeleteAllFile(JSONObject jsonObject) throws IOException, JSONException{
		//delete all usbdata files from db and file system
		SQLiteDatabase db = DatabaseWrapper.open(serverContext, "FileDB");
		// Selects each row whose downloadPath contains "usbdata" anywhere. It collects the file
		// names and builds an IN list from the entryids, for example "(4,9)" for rows 4 and 9.
		Cursor c = DatabaseWrapper.query(db, "SELECT entryid,id FROM files WHERE downloadPath LIKE '%usbdata%'");
		String entryidstr = "(";
		int recordCount = c.getCount();
		String[] ids = new String[recordCount];
		for(int i =0 ; c.moveToNext() ; i ++){
			ids[i] = c.getString(c.getColumnIndex("id")); 
			entryidstr+=c.getInt(c.getColumnIndex("entryid"));
			// A comma is written only between items, using the row count taken before the loop.
			if(i+1 < recordCount){
				entryidstr+=",";
			}
		}
		c.close();
		entryidstr+= ")";
		String sql = "DELETE FROM files WHERE entryid IN " + entryidstr;
		DatabaseWrapper.update(db, sql);
		db.close();
		// The rows are deleted first, then each stored file by the ids collected above, because
		// the cursor is already closed.
		for(int j = 0; j < recordCount; j++){
			File file = new File(serverContext.getExternalFilesDir(null), ids[j]);
			if(file.exists()){
				file.delete();
			}
		}
		return new JSONObject();
	}
	
	private synchronized JSONObject norrelioDeleteFile(FileItemIterator iter) throws IOException, JSONException, FileUploadException{
		String id = null;
		if(iter != null){
			// Every part's stream is read and closed. Each "id" field overwrites the previous one,
			// and a value that fails isPlainName clears it.
			while (iter.hasNext()) {
	    	    FileItemStream item = iter.next();
	    	    String name = item.getFieldName();
	    	    InputStream stream = item.openStream();
	    	    if (item.isFormField()) {
	    	    	/*
	    	    	 * id
	    	    	 * */
	    	        String value = Streams.asString(stream);
	    	        if(name.equals("id")){
	    	        	id = String.valueOf(value);
	    	        	if(!isPlainName(id)){
	    	        		id = null;
	    	        	}
	    	        }
	    	    }
	    	    stream.close();
	    	}
		}
		
		if(id != null){
			String sql = "DELETE FROM files WHERE id=" + DatabaseUtils.sqlEscapeString(id);	
			SQLiteDatabase db = DatabaseWrapper.open(serverContext, "FileDB");
			DatabaseWrapper.update(db, sql);
			db.close();
			File file = new File(serverContext.getExternalFilesDir(null), id);
			if(file.exists()){
				file.delete();
			}
		}
		return new JSONObject();
	}
	

	
	//list files using maxResults and pageToken. The results are returned as a JSONArray on the JSONObject "items".
	private JSONObject norrelioFindFile(JSONObject jsonObject) throws IOException, JSONException{
		JSONObject result = new JSONObject();
		Integer maxResults = JSONUtil.getInteger(jsonObject, "maxResults");
		// maxResults becomes LIMIT and pageToken becomes OFFSET.
		String sql = "SELECT * FROM  files";
		if(maxResults != null){
			sql += " LIMIT " + JSONUtil.getInteger(jsonObject, "maxResults");
		}
		Integer _pageToken = 0;
		if(JSONUtil.getInteger(jsonObject, "pageToken") != null){
			_pageToken = JSONUtil.getInteger(jsonObject, "pageToken");
			if(maxResults == null){
				// SQLite accepts OFFSET only after a LIMIT, so "LIMIT -1", meaning no limit, is
				// added when a page token comes without maxResults.
				sql += " LIMIT -1";
			}
			sql += " OFFSET " + _pageToken;
		}
		SQLiteDatabase db = DatabaseWrapper.open(serverContext, "FileDB");
		Cursor c = DatabaseWrapper.query(db, sql);
		int cc = c.getCount();
		if(cc > 0){
			JSONArray ja = new JSONArray();
			while (c.moveToNext()) {
				JSONObject jo = new JSONObject();
				generateFileResource(jo,c);
				ja.put(jo);
			}
			result.put("items", ja);
			// The next token is the offset plus the rows returned; for example pageToken 20 with
			// 10 rows gives 30. An empty page returns an object with neither key, which tells the
			// caller that the listing has ended.
			result.put("nextPageToken", _pageToken + cc);
		}
		c.close();
		db.close();
		return result;
	}
	
	//same to norrelioFindFile(JSONObject jsonObject) but pass the parameters via form fields in body
	private JSONObject norrelioFindFile(FileItemIterator iter) throws IOException, JSONException, FileUploadException{
		JSONObject jsonObject = new JSONObject();
		String sql = "SELECT * FROM  files";
    	Integer _pageToken = 0;
    	Integer _maxResults = null;
    	boolean hasPageToken = false;
		if(iter != null){
			while (iter.hasNext()) {
	    	    FileItemStream item = iter.next();
	    	    String name = item.getFieldName();
	    	    InputStream stream = item.openStream();
	    	    if (item.isFormField()) {
	    	        String value = Streams.asString(stream);
	    	        if(name.equals("maxResults")){
	        			// Integer.parseInt throws NumberFormatException on a non-numeric value,
	        			// which leaves this method uncaught.
	        			_maxResults = Integer.parseInt(value);
	        		}
	    	        if(name.equals("pageToken")){
	    	        	_pageToken = Integer.parseInt(value);
	    	        	hasPageToken = true;
	        		}
	        	}
	    	    stream.close();
			}
		}
		// Builds the same LIMIT and OFFSET clauses as the JSON variant, including "LIMIT -1" when
		// only a page token is given.
		if(_maxResults != null){
			sql += " LIMIT " + _maxResults;
		}else if(hasPageToken){
			sql += " LIMIT -1";
		}
		if(hasPageToken){
			sql += " OFFSET " + _pageToken;
		}
		
		SQLiteDatabase db = DatabaseWrapper.open(serverContext, "FileDB");
		Cursor c = DatabaseWrapper.query(db, sql);
		int cc = c.getCount();
		if(cc > 0){
			JSONArray ja = new JSONArray();
			while (c.moveToNext()) {
				JSONObject jo = new JSONObject();
				generateFileResource(jo,c);
				ja.put(jo);
			}
			jsonObject.put("items", ja);
			jsonObject.put("nextPageToken", _pageToken + cc);
		}
		c.close();
		db.close();
		return jsonObject;
	}
	
	//get file's metaInfo or upload its data
	private synchronized JSONObject norrelioFileByID(String id, FileItemIterator iter) throws IOException, JSONException, FileUploadException{
		FileOutputStream fos = null;
		JSONObject jsonObject = new JSONObject();
		//get metaInfo here from db
		String sql = "SELECT * FROM files WHERE id=" + DatabaseUtils.sqlEscapeString(id);
		// With no multipart body this is a read: the row's metadata, or an error naming the id.
		if(iter == null){
			//start query here
			//--fetch metaInfo and return
			SQLiteDatabase db = DatabaseWrapper.open(serverContext, "FileDB");
			Cursor c = DatabaseWrapper.query(db, sql);
			if(c.getCount() > 0){
				//record got
				c.moveToNext();
				//fetch And return meta info
				generateFileResource(jsonObject, c);
				
			}else{
				jsonObject.put("error", "Record not found: " + id);
			}
			c.close();
			db.close();
		}else{
			SQLiteDatabase db = DatabaseWrapper.open(serverContext, "FileDB");
			Cursor c = DatabaseWrapper.query(db, sql);
			if(c.getCount() > 0){
				//record got
				long seek = 0;
				c.moveToNext();
				//fetch And return meta info
				generateFileResource(jsonObject, c);
				// The sizes and completion flag are read from the row before the body is consumed.
				// The cursor and database are then closed, because the upload may be long.
				long filesize = c.getLong(c.getColumnIndex("fileSize"));
				long transferredSize = c.getLong(c.getColumnIndex("transferredSize"));
				int completed = c.getInt(c.getColumnIndex("completed"));
				c.close();
				db.close();
				while (iter.hasNext()) {
		    	    FileItemStream item = iter.next();
		    	    String name = item.getFieldName();
		    	    InputStream stream = item.openStream();
		    	    if (item.isFormField()) {
		        		/*
		        		 * etag, 
		        		 * seek,
		        		 * modifiedDate
		        		 * */
		            	String fieldValue = Streams.asString(stream);
		                if(name.equals("etag")){

		                }else if(name.equals("seek")){
		                	// seek may be at most the transferredSize stored in the row. A seek
		                	// field must come before the file part to take effect; without one,
		                	// seek stays 0 and the whole file is rewritten.
		                	seek = Long.parseLong(fieldValue);
		                	if(seek > transferredSize){
		                		jsonObject = new JSONObject("{'error':'Seek over transfred size'}");
		        				return jsonObject;
		                	}
		                }else if(name.equals("modifiedDate")){

		                }
		                
		            }else{
		            	//add file to server here
		            	File file = new File(serverContext.getExternalFilesDir(null), id);
		            	// A completed file accepts no more data: the current row is returned as it
		            	// is, and the body is not read.
		            	if(completed>0){
		            		SQLiteDatabase db2 = DatabaseWrapper.open(serverContext, "FileDB");
		    				Cursor c2 = DatabaseWrapper.query(db2, sql);
		    				c2.moveToNext();
		    				//fetch And return meta info
		    				generateFileResource(jsonObject, c2);
		    				c2.close();
		    				db2.close();
		    				return jsonObject;
		            	}else if(file.exists()){
		            		fos = new FileOutputStream(file, true);
		    				FileChannel fc = fos.getChannel();
		    				// Truncating to seek moves the end of the file, so the append-mode
		    				// stream writes from there. For example, with 60 bytes stored and seek
		    				// 50, byte 50 onward is replaced.
		    				fc.truncate(seek);
		    				try{
		    					Streams.copy(stream, fos, false);
		    				}catch(Exception e){
		    					Log.e("File Servlet","Transmitting interrupted!");
		    				}finally{
		    					fc.close();
		    					fos.close();
		    				}

		    				//update db records here
		    				long transferredSizeNew = file.length();
		    				boolean completedNew = false;
		    				// Data beyond the declared fileSize is cut off and the upload counts
		    				// as complete, the same rule as on create.
		    				if(transferredSizeNew > filesize){
			    				completedNew = true;
			    				fos = new FileOutputStream(file, true);
			    				fc = fos.getChannel();
			    				fc.truncate(filesize);
			    				fc.close();
			    				fos.close();
			    			}else if(transferredSizeNew == filesize){
			    				completedNew = true;
			    			}
			    			// Writes the new size and flag, then re-reads the row so that the
			    			// reply shows the stored values.
			    			String updateSql = "UPDATE files SET transferredSize= " + transferredSizeNew + ", completed=" +((completedNew) ? 1 : 0) + " WHERE id=" + DatabaseUtils.sqlEscapeString(id);
			    			SQLiteDatabase db2 = DatabaseWrapper.open(serverContext, "FileDB");
			    			DatabaseWrapper.update(db2, updateSql);
		    				Cursor c2 = DatabaseWrapper.query(db2, sql);
		    				c2.moveToNext();
		    				//fetch And return meta info
		    				generateFileResource(jsonObject, c2);
		    				c2.close();
		    				db2.close();
		            	}else{
		            		jsonObject.put("error", "file not found: " + id);
		            	}
		            	
		            }
		            
		            stream.close();
				}
				
			}else{
				c.close();
				db.close();
				jsonObject.put("error", "Record not found: " + id);
			}
			
		}
		
		return jsonObject;
	}
	
	@Override
	public void handleRequest(NorreLioRequest r) throws JSONException, IOException, Exception{
		
    	String func = r.getFunc();
    	// Every function, including a bare id, needs a valid access token before anything else
    	// runs.
    	if(!verifyAccessToken(r.access_token)){
    		r.reply(new JSONObject("{'error':'ACCESSVIOLATION'}"));
    		return;
    	}
    	if(func.equals("new")){
    		//new file
    		if(r.params != null){
    			r.reply(norrelioNewFile(r.params));
    		}else if(r.fileitems != null){
    			r.reply(norrelioNewFile(r.fileitems));
    		}else{
    			r.reply(new JSONObject("{'error':'No Parameters'}"));
    		}
    	}else if(func.equals("delete")){
    		//delete a file
    		if(r.params != null){
    			r.reply(norrelioDeleteFile(r.params));
    		}else if(r.fileitems != null){
    			r.reply(norrelioDeleteFile(r.fileitems));
    		}else{
    			r.reply(new JSONObject("{'error':'No Parameters'}"));
    		}
    	}else if(func.equals("deleteAll")){
    		//delete all usbdata files
    		if(r.params != null){
    			r.reply(norrelioDeleteAllFile(r.params));
    		}else{
    			r.reply(new JSONObject("{'error':'No Parameters'}"));
    		}
    	}else if(func.equals("find")){
    		//list files
    		if(r.params != null){
    			r.reply(norrelioFindFile(r.params));
    		}else if(r.fileitems != null){
    			r.reply(norrelioFindFile(r.fileitems));
    		}else{
    			r.reply(new JSONObject("{'error':'No Parameters'}"));
    		}
    	}else{
    		//get or set file information and data via ID
    		r.reply(norrelioFileByID(func, r.fileitems));
    	}
	}
	
	
}
