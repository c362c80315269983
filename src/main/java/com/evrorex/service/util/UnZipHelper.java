package com.evrorex.service.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipHelper 
{
	/**
	 * Unzip zip file and return the result in string format
	 * @param zipContent to unzip
	 * @return one string per zip entry
	 */
	public static ArrayList<String> unZipString(InputStream zipContent)
	{
		
		// Null input gives null, not an empty list.
		if(zipContent == null)
			return null;
		
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(zipContent));

		return unZipString(zis);
		

	}
	
	/**
	 * Unzip encrypted zip file and return the result in string format
	 * @param zipContent to unzip
	 * @param unzipKey key used to decrypt the zip content
	 * @return one string per zip entry
	 */
	public static ArrayList<String> unZipString(InputStream zipContent, String unzipKey)
	{
		
		if(zipContent == null)
			return null;
		
		// Decryption sits below ZipInputStream, so entry headers are parsed from the decrypted
		// bytes.
		ZipDecryptInputStream zds = new ZipDecryptInputStream(new BufferedInputStream(zipContent), unzipKey);
		ZipInputStream zis = new ZipInputStream(zds);
		
		return unZipString(zis);
		
	}
	
	/**
	 * Unzip zip file to disk under the given path
	 * @param zipContent to unzip
	 * @param path directory to extract into
	 * @return info about each extracted file
	 */
	public static ArrayList<ImageInfo> unZipImages(ProgressInputStream zipContent, String path)
	{
		
		ArrayList<ImageInfo> bitmapList;
		
		if(zipContent == null)
			return null;
		
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(zipContent));

		bitmapList = unzipImagesToDisk(zis, path);
		
		return bitmapList;
	}
	
	/**
	 * Returns one string per entry, in archive order. On an IOException or index error, the
	 * strings read so far are returned and the stream is left open.
	 */
	private static ArrayList<String> unZipString(ZipInputStream zipContent)
	{
		ZipInputStream zis = zipContent;
		
		ZipEntry ze; 
		
		ArrayList<String> strList = new ArrayList<String>();
		
		try 
		{
			//Unzip Entries
			while ((ze = zis.getNextEntry()) != null) 
			{
				byte[] buffer = new byte[32768];
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int size;
				
				while ((size = zis.read(buffer, 0, buffer.length)) != -1) 
				{
					
			        out.write(buffer, 0, size);
			        
				}
				
				// Decodes the bytes with the platform default charset.
				strList.add(new String(out.toByteArray()));

			}
			
			zis.close();
			
		} 
		catch (IOException ex) 
		{
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
		}
		
		return strList;
	}
	
	/**
	 * Reads the zip stream's current entry fully into memory and decodes it. Images whose larger
	 * side exceeds 512px are subsampled.
	 */
	private static Bitmap decodeZipStream(ZipInputStream stream)
	{
		Bitmap b = null;
		
        try 
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int len = 1;
			
            //Unzip the content to buffer and copy the buffer to new ByteArrayOuputStream
			while ((len = stream.read(buffer)) > 0) 
			{
			    baos.write(buffer, 0, len);
			}
			
		    baos.flush();
		    
		    //Copy the buffer to Input stream for image processing
		    InputStream is1 =  new ByteArrayInputStream(baos.toByteArray());  
		    //Make one copy available for BitmapFactory.decodeStream
		    InputStream is2 =  new ByteArrayInputStream(baos.toByteArray());  
         
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            o.inTempStorage = new byte[16 * 1024];
            o.inPurgeable = true;
            
		    //Decode dummy to get the size
		    BitmapFactory.decodeStream(is1, null, o);

		    try 
		    {
				is1.close();
			} 
		    catch (IOException e) 
			{
				Log.e(LogHelper.getLogTag(), e.getMessage());
			}
		    
            // The new size we want to scale to
            final int REQUIRED_SIZE = 512;

            if (o.outHeight > REQUIRED_SIZE || o.outWidth > REQUIRED_SIZE)
            {            
	            // Find the correct scale value. It should be the power of 2.
	            int scale = 1;
	            
	            // Rounds the downscale ratio to the nearest power of two. For a 2000px longest
	            // side, 512/2000 = 0.256, log base 0.5 gives about 1.97, which rounds to 2, so the
	            // sample size is 4 and the result is about 500px. For 600px the exponent rounds to
	            // 0, so the sample size is 1 and the image is not shrunk.
	            int sampleSize = (int) Math.pow(2, (int) Math.round(Math.log(REQUIRED_SIZE / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));	
	            
	            scale = sampleSize;
            	
	            o = new BitmapFactory.Options();
	            o.inTempStorage = new byte[16 * 1024];
	            o.inSampleSize = scale;
	            o.inPurgeable = true;
	            // ARGB_4444 uses 2 bytes per pixel. Only the downsampled path uses it; images of
	            // 512px or less decode with the default config.
	            o.inPreferredConfig = Bitmap.Config.ARGB_4444;			
			
        		BufferedInputStream bf = new BufferedInputStream(is2, 16*1024);
	            b = BitmapFactory.decodeStream(bf, null, o);
	            
        		try 
        		{
        			is2.close();
        			bf.close();
        		} 
        		catch (IOException e) 
        		{
        			Log.e(LogHelper.getLogTag(), e.getMessage());
        		}
            }
            else
            {
            	b = BitmapFactory.decodeStream(is2);

        		try 
        		{
        			is2.close();
        		} 
        		catch (IOException e) 
        		{
        			Log.e(LogHelper.getLogTag(), e.getMessage());
        		}            	
            }
            
		} 
		catch (Throwable ex) 
		{
			Log.e(LogHelper.getLogTag(), ex.getMessage());
		}
		
		return b;
	}
	
	/**
	 * Largest extracted file size seen in any call. It only grows and is shared across calls.
	 */
	static private long maxlen = 0;
	

	private static ArrayList<ImageInfo> unzipImagesToDisk(ZipInputStream stream, String path)
	{
		ArrayList<ImageInfo> bitmapList = new ArrayList<ImageInfo>();
		
		File dir = new File(path);
		
		dir.mkdirs();
		
		ZipEntry zentry;
		try 
		{
			while((zentry = stream.getNextEntry()) != null)
			{
	  	        File file = new File(dir, zentry.getName());
	  	        // Entries whose names resolve outside the target directory are skipped rather than
	  	        // written. An IOException from the check ends the whole extraction and returns
	  	        // what was collected so far.
	  	        if (!isInsideDir(dir, file))
	  	        {
	  	        	continue;
	  	        }
	  	        if (zentry.isDirectory()) 
	  	        {
	  	        	file.mkdirs(); 
	  	        }
	  	        else
	  	        {
	  	        	unzipToDisk(file, stream);
	  	        	
	  	        	
		  	        if(maxlen < file.length())
		  	        {
		  	        	maxlen = file.length();
		  	        }
		  	        
	  	  	        BitmapFactory.Options o = new BitmapFactory.Options();
	  	  	        o.inJustDecodeBounds = true;
	  	  	        o.inTempStorage = new byte[16 * 1024];
	  	  	        o.inPurgeable = true;
	  	  	        // Added for every file entry written in full, whatever its type. The name is the entry's path
	  	  	        // inside the archive.
	  	  	        if (file.exists())
	  	  	        	bitmapList.add(new ImageInfo(zentry.getName(), file.getAbsolutePath()));
	  	        }
	  	        
	  	        
			}
	        stream.close();			
		} 
		catch (IOException ex) 
		{
		}
		catch(ArrayIndexOutOfBoundsException ex)
		{
		}
		
		return bitmapList;
		
	}
	
	/**
	 * Compares canonical paths, so ".." segments, absolute entry names and symlinks are resolved
	 * first. The separator is appended so that a base of "/x/img" does not accept "/x/img2/a".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	private static void unzipToDisk(File destinationFile, ZipInputStream stream) 
	{  
		// Creates the parent directories, so entries listed before their directory entry can still
		// be written.
		File temp = new File(destinationFile.getParent());
		temp.mkdirs();
		BufferedOutputStream out = null;
		boolean failed = false;
	
		try
		{ 
			
			FileOutputStream fout = new FileOutputStream(destinationFile);
			// This wrapper is left open on purpose, because closing it would close the shared zip
			// stream. ZipInputStream reports -1 at the end of the current entry, so reads stop
			// there.
			BufferedInputStream zin = new BufferedInputStream(stream, 16*1024);
			out = new BufferedOutputStream(fout, 16*1024);
		
			byte buffer[] = new byte[1024];
			int n=0;
			while ((n = zin.read(buffer, 0, buffer.length)) >= 0) 
			{
			    out.write(buffer, 0, n);
			}
		
			stream.closeEntry();
		
		}
		catch (IOException e)
		{
			Log.e(LogHelper.getLogTag(), e.getMessage(), e);
			failed = true;
			
		}
		finally
		{
			if (out != null) 
			{
				try 
				{
					out.flush();
					out.close();
				}
				catch (IOException e) 
				{
					Log.e(LogHelper.getLogTag(), e.getMessage());
					failed = true;
				}
			}
			if (failed)
			{
				destinationFile.delete();
			}
		}
	}
	  
}
