package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

/**
 * The {@link UriFormatter} is a simplified Uniform Resource Identifier (URI)
 * helper class to support protocol address formats.
 * It will process formats in both URI and URL schemes. The URI must start with
 *  the scheme and conform to this format: "scheme:user@domain;parameters".
 *
 */
public class UriFormatter {

    private static final Logger log = AsmLogger.getLogger(UriFormatter.class);

    /**
     * Assigned from the URI.
     */
    String user;    
    /**
     * All five fields are null until set. Subclasses in this package read them directly.
     */
    String scheme;
    String domain;    
    String port;
    String parameters;

    /**
     * Base class URI tokens.
     *
     */
    enum Token {
        USER,
        DOMAIN,
        PORT,
        ARGS
    }

    /**
     * Blank constructor.
     */
    public UriFormatter(){
        init();
    }
    
    /**
     * Constructor that parses a URL URi string and assigns the various
     * URI elements.
     * @param uri a string of the full SIP URI.
     */
    public UriFormatter(String uri){
        // parseURI calls the overridable getSchemes from this constructor, so an override runs
        // before subclass instance fields are initialised and may rely only on static state.
        parseURI(uri);
    }

    /**
     * Alternate constructor that parses URi elements explicitly.
     * @param scheme a string identifying the SIP URI scheme (tel, sip or sips)
     * @param user a string with the user portion of the SIP URI
     * @param domain a string with the network domain or host address for the SIP URI
     * @param port a string with the host server port (IP port) of for the SIP URI request 
     */
    public UriFormatter(String scheme, String user, String domain, String port){
        // init runs first so parameters is cleared. Values are stored without checks.
        setFields(scheme, user, domain, port);
    }

    /**
     * This is used to reload values into the object when the URI changes.
     * @param uri a string the full URI
     */
    public void setUri(String uri){
        parseURI(uri);
    }

    /**
     * This is used to set values into the object explicitly.
     * @param scheme a string identifying the SIP URI scheme (tel, sip or sips)
     * @param user a string with the user portion of the SIP URI
     * @param domain a string with a name of domain assigned to network nodes
     * @param port a string with the host server port (IP port) of for the SIP URI request 
     */
    public void setFields(String scheme, String user, String domain, String port){
        init();
        this.scheme = scheme;
        this.user = user;
        this.domain = domain;
        this.port = port;
    }

    /**
     * This is used to regenerate the URI if the user changes a value.
     * It may not be the same as what came in.
     * @return generated URI as a string
     */
    public String getUri(){

        // Example: scheme "sip", user "u", domain "host", port "5060", parameters "transport=tcp"
        // give "sip:u@host:5060;transport=tcp". "@" appears only when both user and domain are
        // set; all fields null give "".
        String uri="";

        if (scheme != null) uri = scheme + ":";
        if (user != null) uri += user;
        if (domain != null) {
            if (user != null) uri += "@";
            uri += domain;
        }
        if (port != null) uri += ":" + port;
        if (parameters != null) uri += ";" + parameters;

        return uri;
    }

    /**
     * Initialize the object.
     */
    void init(){
        user = null;
        scheme = null;
        domain = null;
        port = null;
        parameters=null;
    }


    /**
     * Parse out the URI and separate the elements.
     * 
     * When using default format, {@link UriFormatter#getSchemes()} returns null, 
     * we have to guess the scheme from the uri. If uri start with characters 
     * followed by ":" then assume they are the URI scheme.
     *  
     * @param uri a string with the full URI to parse
     */
    void parseURI(String uri){

        final String fcn_name = "parseURI";
        boolean isFiner = log.isFinerEnabled();

        // Cleared first so nothing from a previous URI survives a re-parse.
        init();

        if(uri == null || uri.isEmpty()) return;

        // Trimmed after the empty check, so a blank URI yields domain "" rather than null.
        uri = uri.trim();

        int curPos = 0;

        // get scheme
        String schemes[] = getSchemes();

        if(schemes != null){
            for(String lscheme : schemes){
                // Case-sensitive, and the colon is part of the match. No match leaves scheme null
                // and parsing starts at 0.
                if(uri.startsWith(lscheme+":")){
                    scheme = lscheme;
                    curPos = lscheme.length()+1;
                    break;
                }
            }
        }else{
            // assume first pass, there may be no scheme and
            // the user contains a ":" in it that we would assume is a scheme.
            // check if it is alpha up until ":"
            for (int i = 0; i < uri.length(); i++) {
                char ch = uri.charAt(i);
                if (ch == ':') {
                    // A leading ':' gives scheme "" but curPos stays 0, so that colon is read as
                    // the domain/port separator: ":5060" gives domain "" and port "5060".
                    if (i > 0) {
                        scheme = uri.substring(0, i);
                        curPos = i + 1;
                    } else
                        scheme = "";
                    break;
                }
                // A digit or other non-letter before any ':' means no scheme, e.g. "1234@host" is
                // parsed from the start. Without any ':' scheme also stays null.
                if (!Character.isLetter(ch)) {
                    scheme = null;
                    break;
                }
            }
        }

        // The user is everything up to the first '@' after the scheme and may contain ':' or ';'.
        int i = uri.indexOf('@',curPos);
        if(i >= 0){
            user = uri.substring(curPos,i);
            curPos = i+1;
        }

        Token nextToken = Token.DOMAIN;

        // Example: "sip:u@host:5060;transport=tcp" gives domain "host", port "5060", parameters
        // "transport=tcp". After the first ';' every character, including ':' and ';', belongs to
        // parameters.
        for(i=curPos; i< uri.length();i++){
            char ch = uri.charAt(i);
            if(ch == ':' && nextToken != Token.ARGS){
                domain = uri.substring(curPos,i);
                nextToken = Token.PORT;
                curPos = i+1;
            }else if(ch == ';' && nextToken != Token.ARGS){
                if(nextToken == Token.PORT){
                    port = uri.substring(curPos,i);
                }else if(nextToken == Token.DOMAIN){
                    domain = uri.substring(curPos,i);
                }
                nextToken = Token.ARGS;
                curPos = i+1;
            }
        }

        // The remaining text goes to the field being read; a trailing ';' gives parameters "".
        if(nextToken == Token.DOMAIN){
            domain = uri.substring(curPos);
        }else if(nextToken == Token.PORT){
            port = uri.substring(curPos);
        }else if(nextToken == Token.ARGS){
            parameters = uri.substring(curPos);
        }

        // The guard avoids building the toString text when finer logging is off.
        if(isFiner) {
            log.finer(fcn_name+": leave, "+this);
        }
    }

    /**
     * Returns the user of the URI.
     * @return user portion of URI as a string
     */
    public String getUser() {
        return user;
    }

    /**
     * Sets the user portion of the URI.
     * @param user new user for the URI
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Returns the scheme portion of the URI.
     * @return scheme portion of URI as a string
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * Sets the scheme of the URI.
     * @param scheme new scheme the URI
     */
    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    /**
     * Gets the domain portion of the URI.
     * @return domain portion of URI as a string
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Sets the domain portion of the URI.
     * @param domain new domain for the URI
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Gets the port portion of the URI.
     * @return port portion of URI as a string
     */
    public String getPort() {
        return port;
    }

    /**
     * Sets the port portion of the URI.
     * @param port new port for the URI
     */
    public void setPort(String port) {
        this.port = port;
    }

    /**
     * Gets the parameter portion of the URI.  Arguments are
     * generally optional
     * @return parameters portion of URI as a string
     */
    public String getParameters() {
        return parameters;
    }

    /**
     * Sets the parameter portion of the URI.
     * @param parameters new parameters for the URI
     */
    public void setParameters(String parameters) {
        this.parameters = parameters;
    }
    
    /**
     * Returns the URI schemes recognized by this formatter; null means the
     * scheme is guessed from the URI.
     * @return The scheme identifier strings.
     */    
    protected String[] getSchemes () {
        // Null makes parseURI treat the letters before the first ':' as the scheme.
        return null;
    }

    @Override
    public String toString(){
        return "UriFormatter [domain="+domain+", parameters="+parameters+", port="+port+", scheme="+scheme+", user="+user+"]";
    }
}
