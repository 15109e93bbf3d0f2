package dsp.res;

import dsp.lib.LibraryBase;
import dsp.runtime.buffer;
import dsp.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class ResourceManager {

	/**
	 * Created on the first getContext call and shared afterwards.
	 */
	static ResourceContextBase mainContext;
	
	/**
	 * 
	 * @param context The current resource stage and details of where assets are stored for the different stages,
	 * 	for example, in the runtime, I need the array assets in Java resource format in class 'com.test.myapp'.
	 * @param resource The resource itself.
	 * @return The input stream
	 */
	public static InputStream getResourceStream(ResourceContext context,
			Resource resource) throws ResourceException, IOException {
		
		String resolved = context.resolve(context.currentStage(),resource);
		switch(resource.type) {
		// The resolved value is the text itself, encoded with the platform default charset.
		case String: 	return new ByteArrayInputStream(resolved.getBytes());
		// The caller owns and must close the returned stream.
		default:		return new BufferedInputStream(new FileInputStream(resolved));
		}
	}

	/**
	 * 
	 * @param context The current resource stage and details of where assets are stored for the different stages,
	 * 	for example, in the runtime, I need the array assets in Java resource format in class 'com.test.myapp'.
	 * @param resource
	 * @return The contents of the resource
	 */
	public static byte[] getResourceBytes(ResourceContext context,
			Resource resource) throws ResourceException, IOException {
		
		try (DataInputStream dis = new DataInputStream(getResourceStream(context, resource))) {
			return dis.readAllBytes();
		}
		
	}

	/**
	 * 
	 * @param context The current resource stage and details of where assets are stored for the different stages,
	 * 	for example, in the runtime, I need the array assets in Java resource format in class 'com.test.myapp'.
	 * @param resource a resource that is of type 'String' 
	 * @return The contents of the resource
	 */
	public static String getResourceString(ResourceContext context,
			Resource resource) throws ResourceException {
		switch(resource.type) {
		case String: return context.resolve(context.currentStage(),resource);
		default:	throw new ResourceException("Not a string resource");
		}
	}



	/**
	 * 
	 * @param stage
	 * @param resource
	 * @return The size of the resource, 0 if it has no location, -1 if it is a class resource
	 */
	public static int getResourceSize(ResourceContext.ExecutionStage stage, Resource resource) throws ResourceException {
		
		switch(resource.type) {
		// Size of a String resource is the char count of its stored text.
		case String: 
			if (resource.getDesignLocation() == null) return 0;
			return resource.getDesignLocation().length();
		default: 
			if (stage == ResourceContext.ExecutionStage.Design) {
				if (resource.getDesignLocation() == null) return 0;
				// Any location starting with "class" reports -1, because it lives in a class
				// loader rather than on disk. A missing file reports 0 via File.length.
				if (resource.getDesignLocation().startsWith("class")) return -1;
				return (int)(new File(resource.getDesignLocation()).length());
			} 
			if (resource.getRuntimeVersion() == null) return 0;
			if (resource.getRuntimeVersion().startsWith("class")) return -1;
			return (int)(new File(resource.getRuntimeVersion()).length());
		}
		
	}	
	
	/**
	 * 
	 * @param context The current resource stage and details of where assets are stored for the different stages,
	 * 	for example, in the runtime, I need the array assets in Java resource format in class 'com.test.myapp'.
	 * @param resource an audio resource
	 * @return The contents of the audio sound asset as a float buffer
	 */
	public static buffer getResourceAudio(ResourceContext context,
			Resource resource) throws ResourceException, IOException, Exception {
		// Always uses the Run location. When no file exists there yet, the source is decoded at
		// 44100 Hz, written as the .raw target and returned.
		String resolved = context.resolve(ResourceContext.ExecutionStage.Run, resource);
		File f = new File(resolved);
		if (!f.exists()) {
			buffer b= readResourceSourceAudio(resource, 44100);
			writeResourceTarget(b, f);
			return b;
		}
			return getResourceAudio(resolved);
	}



	static buffer getResourceAudio(String resolved) throws ResourceException, IOException, Exception {
		if (resolved == null) throw new IOException("Resource missing");
		
		if (resolved.startsWith("class:")) {
			//class:someLib:gm.raw => gm.raw
			String[] parts = resolved.split(":");
			// Exactly three fields are required, so neither the class name nor the path may
			// contain ':'.
			if (parts.length != 3) throw new IOException("Not a valid resource string");  
			ClassLoader loader = LibraryBase.findClassLoaderForClassname(parts[1]);
			if (loader != null)  {
				Class<?> clazz = loader.loadClass(parts[1]);
				return readResourceTarget(clazz.getResourceAsStream(parts[2]));
			} else {
				throw new Exception("Class and resource not found for "+resolved);
			}
		} else {
			File f = new File(resolved);
			if (f.exists()) {
				return readResourceTarget(new FileInputStream(resolved));
			} else {
				throw new IOException("Resource file not found: "+resolved);
			}
		}
	}
	
	/**
	 * Write .raw formatted audio file to the specified file
	 * @param b
	 * @param targetFile
	 * @throws IOException
	 */
	public static void writeResourceTarget(buffer b, File targetFile) throws IOException {
		Logger.logDebug("Writing rawfile to : "+targetFile);
		
		DataOutputStream fos = null;
		try {
			// targetFile must have a parent path. getParentFile returns null for a bare relative
			// name.
			targetFile.getParentFile().mkdirs();
			fos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(targetFile)));
			
			// The .raw layout is big-endian ints: sampleRate, channels, len, then len samples in
			// fixed point. Each sample is stored as value × 2^24, e.g. 0.5 is stored as 8388608.
			fos.writeInt(b.sampleRate);
			fos.writeInt(b.channels);
			// len counts every interleaved sample across all channels, not frames. One second of
			// stereo at 44100 Hz gives 88200.
			fos.writeInt(b.len);
			
			for (int cnt=0; cnt < b.len; cnt++) {
				// Step size is 2^-24. A float-to-int cast saturates, so samples beyond about ±128
				// clamp to the int limits.
				fos.writeInt((int)(b.buffer[cnt] * 0x1000000));
			}
			
			fos.flush();
		} finally {
			// Close errors are ignored so an exception from the write, if any, propagates.
			if (fos != null) try { fos.close(); } catch(Exception e) {};
		}
	}

	
	/**
	 * Read .raw formatted audio from the specified stream
	 * @param input
	 * @return Buffer representing the audio
	 * @throws IOException
	 */
	public static buffer readResourceTarget(InputStream input) throws IOException {
		// Closes the stream passed in, so callers must not reuse it.
		buffer b = new buffer();
		
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new BufferedInputStream(input));
			
			b.sampleRate = dis.readInt();
			b.channels = dis.readInt();
			b.len = dis.readInt();
			
			b.buffer = new float[b.len];
			
			for (int cnt=0; cnt < b.len; cnt++) {
				// Inverse of the write scaling, e.g. 8388608 becomes 0.5. A truncated stream
				// throws EOFException.
				b.buffer[cnt] = ((float)dis.readInt())/0x1000000;
			}
		} finally {
			if (dis != null) try {dis.close(); } catch(Exception e) {};
		}
		return b;
	}

	/**
	 * Read .wav, or some other familiar PCM container, into a buffer 
	 * @param resource 
	 * @param targetSampleRate Sample rate to convert to; below 1 keeps the source sample rate
	 * @return Buffer representing the audio
	 */
	public static buffer readResourceSourceAudio(Resource resource, double targetSampleRate) throws IOException, ResourceException {
		Logger.logDebug("Loading orifile from : "+resource.getDesignLocation());

		// An existing .raw at the runtime version, then at the design location, is read directly.
		// The requested sample rate is then ignored. Both locations must be non-null here.
		if (resource.getRuntimeVersion().endsWith(".raw") && new File(resource.getRuntimeVersion()).exists()) {
			return readResourceTarget(new FileInputStream(resource.getRuntimeVersion()));
		} else if (resource.getDesignLocation().endsWith(".raw") && new File(resource.getDesignLocation()).exists())
			return readResourceTarget(new FileInputStream(resource.getDesignLocation()));

		InputStream resourceInputStream = new BufferedInputStream(getResourceAsStream(resource));

		buffer result = new buffer();
		
		AudioInputStream audioInputStream = null;
		AudioInputStream floatStream = null;
		
		try {
			audioInputStream = AudioSystem.getAudioInputStream(resourceInputStream);
			
			//Convert to float format for maximum internal processing fidelity
			AudioFormat.Encoding targetEncoding = AudioFormat.Encoding.PCM_FLOAT;
			// Below 1, e.g. -1, keeps the source file's own rate.
			if (targetSampleRate < 1) targetSampleRate = audioInputStream.getFormat().getSampleRate();
	        // Always requests 2-channel, 32-bit, little-endian float. The frame size is 8 bytes, 2
	        // channels × 4. A conversion AudioSystem cannot do throws, and the catch below
	        // rethrows it.
	        AudioFormat targetFormat = new AudioFormat(
	        		targetEncoding,									// Encoding
	                (int)targetSampleRate,          				// Sample Rate (Hz)
	                32,               								// Sample Size (bits)
	                2,              									// Channels (2 for Stereo)
	                8,        											// Frame Size (bytes)
	                (int)targetSampleRate,          				// Frame Rate (Hz)
	                false      										// Big Endian (false for Little Endian)
	        );
	        floatStream = AudioSystem.getAudioInputStream(targetFormat, audioInputStream);
	        
	        
	        result.channels = floatStream.getFormat().getChannels();
	        
	        // Read from the AudioInputStream and write to ByteArrayOutputStream
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        byte[] buf = new byte[4096];
	        
	        int read = floatStream.read(buf);
	        while(read != -1) {
	            baos.write(buf, 0, read);
	            read = floatStream.read(buf);
	        }
	        byte[] bytes = baos.toByteArray();
	        
	        // Convert to float array
	        FloatBuffer floats = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
			result.buffer = new float[floats.remaining()];
			floats.get(result.buffer);
			
			result.len = result.buffer.length;
			result.sampleRate = (int)targetSampleRate; 
	        
		} catch (Exception e) {
			e.printStackTrace();
			// Any decode failure surfaces as an unchecked RuntimeException, so callers catching
			// only IOException will not see it.
			throw new RuntimeException("Failed to read audio "+resource.getDesignLocation()+". Error was "+e.getMessage());
		} finally {
			if (audioInputStream != null) try { audioInputStream.close(); } catch(Exception e) {};
			if (floatStream != null) try { floatStream.close(); } catch(Exception e) {};
		}

		return result;
	}

	public static ResourceContextBase getContext() {
		if (mainContext == null) {
			mainContext=new ResourceContextBase();
		}
		return mainContext;
	}

	public static InputStream getResourceAsStream(Resource resource) throws ResourceException, IOException {
		// Uses the design location directly, without resolving. Class.getResourceAsStream returns
		// null when the named class has no such resource.
		String resolved = resource.getDesignLocation();
		if (resolved.startsWith("class:")) {
			//class:someLib:gm.raw => gm.raw
			String[] parts = resolved.split(":");
			if (parts.length != 3) throw new IOException("Not a valid resource string");  
			ClassLoader loader = LibraryBase.findClassLoaderForClassname(parts[1]);
			if (loader != null)  {
				Class<?> clazz =null;
				try {
					clazz = loader.loadClass(parts[1]);
				} catch (ClassNotFoundException e) {
					throw new ResourceException("While loading "+resolved, e);
				}
				return clazz.getResourceAsStream(parts[2]);
			} else {
				throw new ResourceException("Class and resource not found for "+resolved);
			}
		} else {
			return new FileInputStream(resolved);
		}	
	}


}
