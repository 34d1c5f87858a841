package com.jaltatia.collaboration.email;

import com.jaltatia.zephyr.platform.dal.api.ServiceDescriptor;
import com.jaltatia.zephyr.platform.dal.api.ServiceUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.ProviderException;

/**
 * Factory used to instantiate objects that implement the EmailRequest and EmailBodyPart interface.
 * Returned objects can then used to specify the details of the email to be sent and then send the
 * email.
 */
public final class EmailFactory
{

   /** The implementation of EmailFactoryDelegate returned by this EmailFactory. */
   private static volatile EmailFactoryDelegate emailFactoryDelegate = null;

   /** 
    * The name of the delegate class that implements the EmailFactoryDelegate interface. 
    */
   private static String   emailFactoryImplName = "com.jaltatia.collaboration.email.EmailFactoryImpl";

   private static String serviceName = null;
   private static String serviceVersion = null;
 
   private static boolean junitTestInProgress = false;
   
   /**
    * This gets the delegate EmailFactoryDelegate interface by reflection using the delegate class
    * name and the service descriptor of this service.
    * 
    * @return The delegate interface EmailFactoryDelegate.
    */
   private static EmailFactoryDelegate getEmailFactoryDelegate()
   {
      // This first check takes no lock. The field is volatile, so a delegate stored by another
      // thread is seen fully constructed.
      if (emailFactoryDelegate == null)
      {
         synchronized (EmailFactory.class)
         {
            if (emailFactoryDelegate != null)
            {
               return emailFactoryDelegate;
            }
        	// While junitTestInProgress is set, the service descriptor is not read, and
        	// serviceName and serviceVersion keep whatever values they already hold.
        	if (!junitTestInProgress)
        	{
        	    ServiceDescriptor serviceDescriptor = ServiceUtil.getServiceDescriptor();
        
        	    serviceName = serviceDescriptor.getName();
        	    serviceVersion = serviceDescriptor.getVersion();
        	}

            // use reflection to access factory

            Class<?> clazz = null;
            Constructor<?> clazzConstructor = null;

            try
            {
               // The implementation is loaded by name, so this class has no compile-time
               // dependency on it. Every failure below becomes a ProviderException that carries
               // the name and version.
               clazz = Class.forName(emailFactoryImplName);
            }catch(Exception e)
            {
               throw new java.security.ProviderException("forName: Failed to find delegate class for EmailFactory ("+ emailFactoryImplName +") name/version="+serviceName+"/"+serviceVersion, e);
            }
               
            try
            {
               // The delegate must declare a public (String, String) constructor, because
               // getConstructor finds public constructors only.
               clazzConstructor = clazz.getConstructor(new Class<?>[]
                     { String.class, String.class });
            } catch (Exception e2)
            {
               throw new java.security.ProviderException("getConstructor: Failed to find delegate class for EmailFactory ("+ emailFactoryImplName +") name/version="+serviceName+"/"+serviceVersion, e2);
            }

            // call constructor
            try
            {
               // Name and version are passed in that order. The field is assigned only when the
               // constructor returns, so after a failure it stays null and a later call tries
               // again.
               emailFactoryDelegate = (EmailFactoryDelegate) clazzConstructor.newInstance(new Object[]
                     { serviceName, serviceVersion });
            }
            catch (InstantiationException e3)
            {
               throw new java.security.ProviderException("newInstance(InstantiationException): Failed to find delegate class for EmailFactory ("+ emailFactoryImplName +") name/version="+serviceName+"/"+serviceVersion+"\n"+e3, e3);
            }
            catch (IllegalAccessException e4)
            {
               throw new java.security.ProviderException("newInstance(illegalAccessException): Failed to find delegate class for EmailFactory ("+ emailFactoryImplName +") name/version="+serviceName+"/"+serviceVersion+"\n"+e4, e4);
            }
            catch (IllegalArgumentException e5)
            {
               throw new java.security.ProviderException("newInstance(illegalArgumentException): Failed to find delegate class for EmailFactory ("+ emailFactoryImplName +") name/version="+serviceName+"/"+serviceVersion+"\n"+e5, e5);
            }
            catch (InvocationTargetException e6)
            {
               // The exception thrown inside the delegate's constructor is the cause of e6, so it
               // is both reported in the message and kept as the chain.
               throw new java.security.ProviderException("newInstance(invocationTargetException): Failed to find delegate class for EmailFactory ("+ emailFactoryImplName +") name/version="+serviceName+"/"+serviceVersion+"\n"+e6+" target exception=" + e6.getMessage() + " target cause=" + e6.getCause() + " target localized message=" +e6.getLocalizedMessage(), e6);
            }
         }
      }

      return emailFactoryDelegate;
   }


   /**
    * The public create method of the EmailFactory that returns an object that implements
    * EmailRequest.
    *
    * Example sequence for sending a basic text email:<br>
    * 1. EmailRequest email = EmailFactory.createEmailRequest();<br>
    * 2. email.addTo(recipientAddress);<br>
    * 3. email.setFrom(senderAddress);<br>
    * 4. email.setSubject("Email Notification - Employee Arrival");<br>
    * 5. email.setTextBody("This email provides a notification of employee arrival.");<br>
    * 6. email.send();<br>
    *
    * To send a multi-part email, add body parts instead of step 5:<br>
    * 5.a email.addBodyPart(ContentType.TEXT_PLAIN, "content string");<br>
    * 5.b email.addBodyPart(ContentType.TEXT_HTML, "processed html string");<br>
    *
    * @return the EmailRequest interface (object that implements()
    */
   public static EmailRequest createEmailRequest()
   {
      // The first call builds the delegate, so ProviderException can surface here.
      return getEmailFactoryDelegate().getEmailRequest();
   }

   
   /**
    * This package only static creation class method is used to encapsulate the structure for
    * specification of the content of each body part and the content type.
    *
    */
   static EmailBodyPart createBodyPart(final ContentType type, 
                                              final String contentString)
   {
      // Package-private, so only classes in this package can build body parts through the
      // delegate.
      return getEmailFactoryDelegate().getEmailBodyPart(type, contentString);
   }

}
