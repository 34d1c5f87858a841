package com.jaltatia.asm.datamgr.datadistributionlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Set;

/**
 * This class is used to resolve classes during deserialization using a supplied set of
 * class loaders, then the thread context class loader, before falling back to the
 * default resolution.
 */
public class CustomObjectInputStream extends ObjectInputStream
{

  protected Set<ClassLoader> loaderList = null;
  
  public CustomObjectInputStream(InputStream in, Set<ClassLoader> clList) throws IOException
  {
    super(in);
    this.loaderList = clList;
  }
 
  @Override
  public Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
  {
    if(desc == null)
    {
      throw new IOException("ObjectStreamClass cannot be null.");
    }
    
    // check if our supplied class loaders have the class.
    if(loaderList != null && loaderList.size() > 0)
    {
      for(ClassLoader cl: loaderList)
      {
        try
        {
          return cl.loadClass(desc.getName());
        }
        catch(Exception ex)
        {
          // one of the loaders could not load the class, proceed to the next.
        }
      }
    }
    
    try
    {
      // ok couldn't find the class in our given paths, so lets try to find the current
      // thread context loader.
      ClassLoader currentTccl = Thread.currentThread().getContextClassLoader();
      return currentTccl.loadClass(desc.getName());
    }
    catch(Exception ex)
    {
      // just catch exceptions here and let the base class throw the exception if it 
      // fails.
    }
    
    return super.resolveClass(desc);
  }

}
