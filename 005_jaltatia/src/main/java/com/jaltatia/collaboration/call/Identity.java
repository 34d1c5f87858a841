package com.jaltatia.collaboration.call;

/**
 * Represents the identity information of a {@link Participant}. The following fields can be provided/set to a {@link Participant} :
 *   <ul>
 *       <li> Identity can be set just by specifying a URI, giving a <i>from</i> field
 *       in this way &lt;sip:user@domain.example&gt;
 *       </li>
 *       <li>Or identity can be set by specifying a displayName &amp; URI, giving a <i>from</i>
 *       field in this way "display name" &lt;sip:user@domain.example&gt;</li>
 *   </ul>
 *
 *
 */
public interface Identity {

    /**
     * Returns the <i>from</i> URI address.
     * @return (String) The SIP address of this identity.
     */
    String getAddress();

    /**
     * Return the <i>from</i> URI display name.
     * @return (String) The display name of this identity.
     */
    String getDisplayName();
}
