package com.jaltatia.asm.datamgr.datadistributionlayer;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.objectapi.WeakHashSet;
import com.jaltatia.common.logging.client.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * This class implements the encoding/decoding of JGroup messages for use in the DDL.  This class wraps
 * the default JGroup marshalling / unmarshalling of objects.
 *
 */
public class JGroupEncoderDecoder
{
	/*
	 * Get Logger for this class
	 */
	private static final Logger log = AsmLogger.getLogger(JGroupEncoderDecoder.class);

	/**
	 * We have multiple byte streams configured for using in JGroup communications.
	 */
	private static int NUM_STREAMS = 3;

	/**
	 * Streams that are larger than 5MB (5 * 1024 * 1024) will be discarded when they are returned to the pool.
	 */
	private static int DISCARD_SIZE = (5*1024*1024);

	/*
	 * These byte streams are used for copying objects out for marshalling.
	 */
	private static ArrayBlockingQueue<ByteArrayOutputStream> outByteStreams = 
		new ArrayBlockingQueue<ByteArrayOutputStream>(NUM_STREAMS);

	/*
	 * Initialize the queue with byte streams.
	 */
	static
	{
		for (int i=0; i < NUM_STREAMS; ++i)
			outByteStreams.add(new ByteArrayOutputStream());
	}

	/**
	 * These classloaders should be used for performing deserialization of data in the DDM.
	 */
	protected static Set<ClassLoader> classLoaders = new WeakHashSet<ClassLoader>();

	/** 
	 * Stores a list of old replaced class loaders so that if the application classloader is removed, we still
	 * have a list of application classloaders to un-marshal, however the data may not be successfully read b/c the
	 * classloader ID may have changed and the server restarted.
	 */
	protected static Set<ClassLoader> replacedClassLoaders = new WeakHashSet<ClassLoader>();

	/**
	 * Encodes the specified object as a byte array.  Internally, an object is taken from the byte streams queue
	 * and the object is written to the byte stream.  Then an object is returned to the byte stream queue.
	 */
	public static byte[] encodeObject(Object o) throws Exception
	{
		byte[] byteAry = encodeObjectToSerialized(o);

		if (log.isFinestEnabled() && byteAry.length > (Math.pow(1000, 3)) && o instanceof DataDistLayerMessage)
		{
			log.finest("ENCODE: Size: " + byteAry.length + " MessageType=" + ((DataDistLayerMessage) o).getMessageType() +
					" AppId=" + ((DataDistLayerMessage) o).getAppId());
		}
		return byteAry;
	}

	/**
	 * Decodes an object from an array of bytes.  Creates a ByteArrayStream from the specified byte array
	 * and reads an object from the stream.
	 */
	public static Object decodeObject(byte[] buffer) throws Exception
	{
		Object o = decodeObjectFromSerialized(buffer);

		if (log.isFinestEnabled() && buffer != null && buffer.length > (Math.pow(1000, 3)) && o instanceof DataDistLayerMessage)
		{
			log.finest("DECODE: Size: " + buffer.length + " MessageType=" + ((DataDistLayerMessage) o).getMessageType() +
					" AppId=" + ((DataDistLayerMessage) o).getAppId());
		}
		return o;
	}

	/*
	 * Serializes the object using a pooled byte stream, which is returned to the pool afterwards.
	 */
	private static byte[] encodeObjectToSerialized(Object o) throws IOException
	{
		ByteArrayOutputStream bos = null;
		byte byteArry[] = new byte[0];

		try
		{
			/*
			 * Get an output stream from the queue
			 */
			bos = outByteStreams.take();

			/*
			 * Write the object to the stream
			 */
			ObjectOutputStream out = new ObjectOutputStream(bos);

			/*
			 * Write it out synchronized
			 */
			synchronized (o)
			{
				out.writeObject(o);
			}

			out.close();

			byteArry = bos.toByteArray();
			return byteArry;
		}
		catch (InterruptedException e)
		{
			log.error("Interrupted!", e);
			Thread.currentThread().interrupt();
			InterruptedIOException iioe = new InterruptedIOException("Interrupted while waiting for a byte stream");
			iioe.initCause(e);
			throw iioe;
		}
		finally
		{
			if (bos != null)
			{
				if (bos.size() > DISCARD_SIZE)
				{
					if (log.isFinerEnabled())
						log.finer("Stream is larger than " + DISCARD_SIZE + " bytes.  Creating new one for the pool.");
					bos = new ByteArrayOutputStream();
				}
				else
				{
					/*
					 * Reset the stream for next time
					 */
					bos.reset();
				}
				outByteStreams.add(bos);
			}
			else
			{
				log.warn("Byte stream is null, cannot add back to queue!");
			}
		}

	}

	/*
	 * Deserializes an object from the buffer using the application classloaders.
	 */
	private static Object decodeObjectFromSerialized(byte[] buffer) throws ClassNotFoundException, IOException
	{
		/*
		 * Create a new input stream per call as getApplicationClassLoaders() could change
		 */
		CustomObjectInputStream in = new CustomObjectInputStream(new ByteArrayInputStream(buffer), 
				getApplicationClassLoaders());
		Object o = in.readObject();
		in.close();

		return o;
	}

	/**
	 * Merges the application specific classloader with the existing classLoaders for data 
	 * deserialization.
	 */
	protected static synchronized void mergeClassLoaders(ClassLoader otherCL)
	{
		/*
		 * Use the currently registered classloaders
		 */
		WeakHashSet<ClassLoader> tmpCLSet = new WeakHashSet<ClassLoader>();

		ClassLoader newCL = otherCL;
		ClassLoader remCL = null;

		/*
		 * Copy the existing set of classloaders so we can edit this and replace...
		 * this latest class loader should be used if it is a direct child of one
		 * of the classloaders already there.
		 */
		tmpCLSet.addAll(classLoaders);

		for (ClassLoader curCL : tmpCLSet)
		{
			if (newCL == null)
			{
				break;
			}

			/*
			 * If this new class loader is one of the existing ones, there is nothing to add.
			 */
			if (otherCL.equals(curCL))
			{
				newCL = null;
				break;
			}

			/*
			 * If this new class loader is a parent of any of the existing classloaders,
			 * ignore it
			 */
			ClassLoader clParent = curCL;

			/*
			 * Walk up the classloaders to make sure it isn't a parent of this.
			 */
			while ( (clParent = clParent.getParent()) != null)
			{
				if (otherCL.equals(clParent))
				{
					newCL = null;
					break;
				}
			}

			/*
			 * If this classloader is the child of a current one, add it and remove its parent.
			 */
			clParent = otherCL;
			while ( (clParent = clParent.getParent()) != null)
			{
				if (curCL.equals(clParent))
				{
					remCL = curCL;
					newCL = otherCL;
					if (log.isFinerEnabled())
						log.finer("mergeClassLoaders: This classloader is a child of a loaded one, replace it: " +
								"Existing(parent)=" + DMUtilities.getSimpleClassLoaderName(curCL) + " Other(child)=" +
								DMUtilities.getSimpleClassLoaderName(otherCL));
					break;
				}
			}
		}

		if (remCL != null)
		{
			if (log.isFineEnabled())
				log.fine("mergeClassLoaders: Removing parent CL=" + DMUtilities.getSimpleClassLoaderName(remCL));
			
			/*
			 * Add the old one to ensure that we still have some marshalling support
			 */
			replacedClassLoaders.add(remCL);
			tmpCLSet.remove(remCL);
		}

		if (newCL != null)
		{
			if (log.isFineEnabled())
				log.fine("mergeClassLoaders: New application CL=" + DMUtilities.getSimpleClassLoaderName(newCL));
			tmpCLSet.add(newCL);
		}

		/*
		 * Now set the classloaders to our new set
		 */
		classLoaders = tmpCLSet;
	}

	/**
	 * Remove a classLoader from the internal store.
	 */
	protected static synchronized void removeClassLoader(ClassLoader rmCl)
	{
		WeakHashSet<ClassLoader> tmpCLSet = new WeakHashSet<ClassLoader>();

		/*
		 * Copy the existing set of classloaders so we can edit this and replace it.
		 */
		tmpCLSet.addAll(classLoaders);

		if (tmpCLSet.remove(rmCl))
		{
			log.info("Removed deserialization classloader: " + DMUtilities.getSimpleClassLoaderName(rmCl));
		}

		classLoaders = tmpCLSet;
	}

	/**
	 * Destroy all application class loaders
	 */
	protected static void destroy()
	{
		classLoaders.clear();
	}

	/**
	 * Return the class loaders which are used for marshalling and unmarshalling objects.
	 * This should take into account the application class loaders that have listeners and ASM.
	 * If only ASM, use that classloader.  If any listeners are there, then also include that classloader.
	 */
	public static Set<ClassLoader> getApplicationClassLoaders()
	{
		/*
		 * If, for some reason, we don't have any classloaders, on unmarshalling
		 * or marshalling we should use the replaced ones.
		 */
		if (classLoaders.size() == 0)
			classLoaders.addAll(replacedClassLoaders);
		return Collections.unmodifiableSet(classLoaders);
	}
}
