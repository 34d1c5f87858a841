package com.jaltatia.asm.debug;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;

/**
 * <p>The <code>CaptureHandler</code> class handles
 * (possibly asynchronous) capture requests on SIP messages matching conditions.</p>
 */
public class CaptureHandler {

  /**
   * The singleton instance of the <code>CaptureHandler</code> class.
   */
  protected static volatile CaptureHandler myInstance = null;

  /**
   * The default capture timeout if none is explicitly set as a condition.
   */
  private final static long DEFAULT_TIMEOUT = 32000L;

  /**
   * The capture currently in progress.
   */
  private volatile MessageCapture msgCapture = null;

  /**
   * The types of conditions that can be included in a capture request.
   */
  private enum ConditionType {
    TIMEOUT,
    COUNT,
    SOURCE,
    REQ,
    RESP,
    INITIAL,
    BRANCH,
    AUTH,
    METHOD,
    RURI,
    RCODE,
    RTEXT,
    HEADER,
    ALL_HEADER,
    BODY,
    BODYPART
  }

  /**
   * A single condition within a message capture request.
   */
  private static class Condition {

    /**
     * The logger for this class.
     */
    private static final Logger log = AsmLogger.getLogger(Condition.class);

    /**
     * The type of condition.
     */
    private final ConditionType type;

    /**
     * The arbitrary, typically Java regex, argument.
     */
    private final Object arg;

    /**
     * The optional qualifier name.
     */
    private final String name;

    /**
     * The optional qualifier instance number.
     */
    private final int instance;

    /**
     * Whether to check the original request within a response message.
     */
    private final boolean useReq;

    /**
     * Whether to check for the negation of the condition.
     */
    private final boolean not;

    /**
     * Constructs from the String condition specification.
     */
    public Condition(String spec) throws Exception {
      // Spec format: optional "!", optional "req.", a condition name, then optional "=" or "!="
      // and an argument.
      ConditionType type;
      boolean useReq = false;
      boolean not = false;
      Object arg = null;
      String name = null;
      int instance = 0;

      // An empty spec throws here.
      if (spec.charAt(0) == '!') {
        not = true;
        spec = spec.substring(1);
      }
      if (spec.toLowerCase().startsWith("req.")) {
        useReq = true;
        spec = spec.substring(4);
      }

      int eIndex = spec.indexOf('=');
      // The "!" of "!=" is excluded from the condition name below.
      boolean neq = (eIndex > 0 && spec.charAt(eIndex - 1) == '!');
      String conditionName = (eIndex < 0 ? spec : spec.substring(0, neq ? eIndex - 1 : eIndex));
      String argStr = (eIndex < 0 ? null : spec.substring(eIndex + 1));
      switch (conditionName.toLowerCase()) {
      case "timeout":
            if (not || neq) {
          throw new ParseException("Cannot negate timeout.", 0);
        }
        type = ConditionType.TIMEOUT;
        // A timeout with no "=" argument throws, since parseLong gets null.
        arg = Long.parseLong(argStr);
        if (((Long)arg).longValue() < 0) {
          throw new IllegalArgumentException("Timeout cannot be negative.");
        }
        break;
      case "count":
            if (not || neq) {
          throw new ParseException("Cannot negate count.", 0);
        }
        type = ConditionType.COUNT;
        // No range check: a count of zero or less still yields one capture, because the first
        // match finds no result set yet.
        arg = Long.parseLong(argStr);

        break;
      case "source":
            type = ConditionType.SOURCE;
            arg = argStr;

        break;
      case "req":
      case "request":
            type = ConditionType.REQ;
            // A missing argument or "true" in any case means true; any other value means false.
            arg = (Boolean)(argStr == null || "true".equalsIgnoreCase(argStr));
        break;
      case "resp":
      case "response":
            type = ConditionType.RESP;
            arg = (Boolean)(argStr == null || "true".equalsIgnoreCase(argStr));
        break;
      case "initial":
            type = ConditionType.INITIAL;
            arg = (Boolean)(argStr == null || "true".equalsIgnoreCase(argStr));
        break;
      case "branch":
            type = ConditionType.BRANCH;
            arg = (Boolean)(argStr == null || "true".equalsIgnoreCase(argStr));
        break;
      case "auth":
            type = ConditionType.AUTH;
            arg = (Boolean)(argStr == null || "true".equalsIgnoreCase(argStr));
        break;
      case "method":
            type = ConditionType.METHOD;
            // The pattern is case-insensitive so "method=invite" matches INVITE.
            arg = Pattern.compile(argStr, Pattern.CASE_INSENSITIVE);
        break;
      case "status":
      case "rcode":
            type = ConditionType.RCODE;
            arg = Pattern.compile(argStr);
        break;
      case "rtext":
            type = ConditionType.RTEXT;
            arg = Pattern.compile(argStr);
        break;
      case "ruri":
      case "r-uri":
            type = ConditionType.RURI;
            arg = Pattern.compile(argStr);
        break;
      case "body":
            type = ConditionType.BODY;
            arg = Pattern.compile(argStr, Pattern.MULTILINE | Pattern.DOTALL);
        break;
      default:
        // Unrecognised names are header conditions; every pattern form throws if no "=" argument
        // is given.
        if (conditionName.toLowerCase().startsWith("bodypart(")) {
          type = ConditionType.BODYPART;
          arg = Pattern.compile(argStr, Pattern.MULTILINE | Pattern.DOTALL);
          // 9 is the length of "bodypart("; the name runs to the first ')'.
          name = conditionName.substring(9, conditionName.indexOf(')'));
        }
        else if (conditionName.toLowerCase().startsWith("top(")) {
          type = ConditionType.HEADER;
          arg = Pattern.compile(argStr);
          name = conditionName.substring(4, conditionName.indexOf(')'));
          // Instance 1 is the first header, -1 the last, 0 any.
          instance = 1;
        }
        else if (conditionName.toLowerCase().startsWith("bottom(")) {
          type = ConditionType.HEADER;
          arg = Pattern.compile(argStr);
          name = conditionName.substring(7, conditionName.indexOf(')'));
          instance = -1;
        }
        else if (conditionName.toLowerCase().startsWith("instance(")) {
          type = ConditionType.HEADER;
          arg = Pattern.compile(argStr);
          // For example "instance(Via,2)" gives name "Via" and instance 2.
          name = conditionName.substring(9, conditionName.indexOf(','));
          instance = Integer.parseInt(conditionName.substring(conditionName.indexOf(',') + 1,
                                                              conditionName.indexOf(')')));
        }
        else if (conditionName.toLowerCase().startsWith("any(")) {
          type = ConditionType.HEADER;
          arg = Pattern.compile(argStr);
          name = conditionName.substring(4, conditionName.indexOf(')'));
        }
        else if (conditionName.toLowerCase().startsWith("all(")) {
          type = ConditionType.ALL_HEADER;
          arg = Pattern.compile(argStr);
          name = conditionName.substring(4, conditionName.indexOf(')'));
        }
        else {
          type = ConditionType.HEADER;
          arg = Pattern.compile(argStr);
          name = conditionName;
        }
        break;
      }

      this.type = type;
      // A leading "!" and "!=" cancel out, so "!method!=INVITE" is an ordinary match on INVITE.
      this.not = (neq ^ not);
      this.useReq = useReq;
      this.arg = arg;
      this.name = name;
      this.instance = instance;
    }

    /**
     * Returns the condition type.
     * @return the type
     */
    public ConditionType getType() {
      return type;
    }

    /**
     * Returns the condition argument.
     * @return the argument
     */
    public Object getArg() {
      return arg;
    }

    /**
     * Returns the optional condition qualifier name.
     * @return the name
     */
    public String getName() {
      return name;
    }

    /**
     * Whether the specified message matches the condition
     * provided that the event source is the same.
     * @param msg the message
     * @return <code>true</code> if it matches
     */
    public boolean matches(SipServletMessage msg, Object source) {
      Object o = msg;

      // A "req." condition on a request is always false, even when negated, because this return
      // comes before the negation is applied.
      if (this.useReq){
        if (!(o instanceof SipServletResponse)) {
          return false;
        }
        o = ((SipServletResponse)o).getRequest();
      }
      return (this.not ^ this.evalMatches((SipServletMessage)o, source));
    }
    
    private boolean evalMatches(SipServletMessage msg, Object source) {
      String header;
      ListIterator<String> headers;

      switch (type) {
      // Timeout and count never reach here; MessageCapture keeps them out of its condition list.
      case TIMEOUT:
          break;
      case SOURCE:
          return arg.equals(source.getClass().getSimpleName());
      case REQ:
          Boolean isReq = new Boolean(msg instanceof SipServletRequest);
          return isReq.equals((Boolean)arg);
      case RESP:
          Boolean isResp = new Boolean(msg instanceof SipServletResponse);
          return isResp.equals((Boolean)arg);
      case INITIAL:
          Boolean isInitial = new Boolean((msg instanceof SipServletResponse &&
                   ((SipServletResponse)msg).getRequest().isInitial()) ||
                   (msg instanceof SipServletRequest &&
                   ((SipServletRequest)msg).isInitial()));
          return isInitial.equals((Boolean)arg);
      case BRANCH:
          try {
            Boolean isBranch = new Boolean((msg instanceof SipServletResponse &&
                                          ((SipServletResponse)msg).isBranchResponse()) ||
                                          (msg instanceof SipServletRequest &&
                                          ((SipServletRequest)msg).getProxy(false) != null));
            return isBranch.equals((Boolean)arg);
          } catch (Exception ex) {}
          break;
      case AUTH:
          Boolean auth = new Boolean(msg.getHeader("Proxy-Authorization") != null ||
                                     msg.getHeader("Authorization") != null);
          return auth.equals((Boolean)arg);
      case METHOD:
          // matches() needs the whole value to match, not a substring.
          return (((Pattern)arg).matcher(msg.getMethod())).matches();
      case RCODE:
          if (msg instanceof SipServletResponse) {
            // The status is matched as decimal text, so "18\d" matches 180 to 189.
            String rcode = Integer.toString(((SipServletResponse)msg).getStatus());
            return (((Pattern)arg).matcher(rcode)).matches();
          }
          break;
      case RTEXT:
          if (msg instanceof SipServletResponse) {
            String rtext = ((SipServletResponse)msg).getReasonPhrase();
            return (((Pattern)arg).matcher(rtext)).matches();
          }
          break;
      case RURI:
          if (msg instanceof SipServletRequest) {
            String ruri = ((SipServletRequest)msg).getRequestURI().toString();
            return (((Pattern)arg).matcher(ruri)).matches();
          }
          break;
      case HEADER:
          headers = msg.getHeaders(name);
          int inst = 0;
          while (headers.hasNext()) {
            header = headers.next();
            // With a positive instance only that header counts; with a negative one nothing
            // matches here, leaving the iterator at the end for the backward pass.
            if (instance != 0 && instance != ++inst) {
              continue;
            }
            if (((Pattern)arg).matcher(header).matches()) {
              return true;
            }
          }
          // With three headers, -1 picks the last and -3 the first.
          if (instance < 0) {
            // count backwards from the last header: -1, -2, ...
            inst = 0;
            while (headers.hasPrevious()) {
              header = headers.previous();
              if (instance != --inst) {
                continue;
              }
              if (((Pattern)arg).matcher(header).matches()) {
                return true;
              }
            }
          }
          break;
      case ALL_HEADER:
          // A message without that header matches, as no value fails.
          headers = msg.getHeaders(name);
          while (headers.hasNext()) {
            if (!(((Pattern)arg).matcher(headers.next()).matches())) {
              return false;
            }
          }
          return true;
      case BODY:
          String content;
          try {
            // Empty content never matches.
            if (msg.getContentLength() > 0) {
              content = this.getContentAsString(msg);
              return (content != null && ((Pattern)arg).matcher(content).matches());
            }
          } catch (Exception ex) {
            log.error("Exception converting message content to String: " + ex, ex);
          }
          break;
      case BODYPART:
          try {
            if (msg.getContentLength() > 0) {
              String contentType = msg.getContentType();
              // An exact content-type match uses the whole body.
              if (name.equals(contentType)) {
                content = getContentAsString(msg);
                return (content != null && ((Pattern)arg).matcher(content).matches());
              }
              else if (contentType != null &&
                       contentType.startsWith("multipart")) {
                content = getContentAsString(msg);
                if (content != null){
                  // Otherwise a part is located by its Content-Type line inside the multipart
                  // text.
                  int index = content.indexOf("\nContent-Type: " + name);
                  if (index >= 0) {
                    // 19 is the 15 characters of "\nContent-Type: " plus 4, so the region starts
                    // four characters after the type name.
                    int sIndex = index + 19 + name.length();
                    // The region ends at the next part's Content-Type line or at the end of the
                    // content.
                    int eIndex = content.indexOf("\nContent-Type:", sIndex);
                    if (eIndex < 0) {
                      eIndex = (content.endsWith("\n") ? content.length() - 1 : content.length());
                    }
                    // Then it backs up past the previous line break, dropping the line just before
                    // that end, such as a boundary line.
                    while (eIndex > 0) {
                      if (content.charAt(--eIndex) == '\n') {
                        break;
                      }
                    }
                    return ((Pattern)arg).matcher(content.substring(sIndex, eIndex)).matches();
                  }
                }
              }
            }
          } catch (Exception ex) {
            log.error("Exception converting message content to String: " + ex, ex);
          }
          break;
      }
      return false;
    }

    private String getContentAsString(SipServletMessage msg) {
      try {
        Object content = msg.getContent();
        if (content instanceof String) {
          return (String)content;
        }
        else if (content instanceof byte[]) {
          // Bytes are decoded with the platform default charset.
          return new String((byte[])content);
        }
      } catch (Exception ex) {}
      return null;
    }

    @Override
        public String toString() {
      return (this.not && this.arg == null ? "!" : "") +
          (this.useReq ? "req." : "") +
          type.toString() +
          (name != null ? "/" + name : "") +
          (arg != null ? ((this.not ? "!=" : "=") + arg) : "") +
          (instance != 0 ? "/" + instance : "");
    }
  }

  /**
   * One capture request; a message is captured only when every condition matches.
   */
  private static class MessageCapture {

    /**
     * The absolute (wall clock, <i>not</i> elapsed) start time of the capture.
     */
    private final long startTime;

    /**
     * The conditions for the capture.
     */
    private final List<Condition> conditions;

    /**
     * The asynchronous callback to call.
     */
    private final CaptureCallback callback;

    /**
     * Whether to handle the capture call synchronously or asynchronously.
     */
    private final boolean blocking;

    /**
     * Whether the capture effectively is persistent or one-time only.
     */
    private final boolean persistent;

    /**
     * The wait time in milliseconds--possibly infinite if zero--before timing out.
     */
    private long timeout;

    /**
     * The count of matches to find (for persistent captures only).
     */
    private AtomicLong count;

    /**
     * The result if synchronous or <code>null</code> if not or a match hasn't occurred.
     */
    private CaptureResult result;

    /**
     * Constructs from the specified parameters.
     */
    public MessageCapture(CaptureCallback callback,
                          boolean blocking,
                          boolean persistent,
                          String[] conditions) throws Exception {
      // A persistent capture can deliver its matches only through the callback.
      if (persistent && callback == null) {
        throw new IllegalArgumentException("Persistent mode requires non-null CaptureCallback.");
      }
      this.startTime = System.currentTimeMillis();
      this.callback = callback;
      this.blocking = blocking;
      this.persistent = persistent;
      // Persistent captures default to no time limit; one-shot captures to 32 seconds.
      this.timeout = (persistent ? 0L : DEFAULT_TIMEOUT);
      this.count = new AtomicLong(1L);

      this.conditions = new ArrayList<Condition>();
      Condition c;
      for (String cond : conditions) {
        // Timeout and count configure the capture rather than matching messages; a later one
        // overrides an earlier one.
        if ((c = new Condition(cond)).getType() == ConditionType.TIMEOUT) {
          this.timeout = ((Long)c.getArg()).longValue();
        }
        else if (c.getType() == ConditionType.COUNT) {
          if (!persistent) {
            throw new IllegalArgumentException("Count allowed with persistent capture only.");
          }
          this.count = new AtomicLong(((Long)c.getArg()).longValue());
        }
        else {
          this.conditions.add(c);
        }
      }
      this.result = null;
    }

    /**
     * Returns the asynchronous callback, if any.
     */
    public CaptureCallback getCallback() {
      return callback;
    }

    /**
     * Returns the capture conditions.
     */
    public List<Condition> getConditions() {
      return conditions;
    }

    /**
     * Whether the capture is blocking--and returns the result directly--rather than using a callback.
     */
    public boolean isBlocking() {
      return blocking;
    }

    /**
     * Whether the capture effectively is persistent, or one-time-only.
     */
    public boolean isPersistent() {
      return persistent;
    }

    /**
     * Returns the absolute (wall clock) timestamp of the start of this capture.
     */
    public long getStartTime() {
      return this.startTime;
    }

    /**
     * Returns the time, in ms, to wait for a matching message before timing out.
     */
    public long getTimeout() {
      return this.timeout;
    }

    /**
     * Whether the capture has timed out.
     */
    public boolean isTimedOut() {
      // A timeout of 0 never expires.
      return (this.timeout != 0 && (System.currentTimeMillis() > startTime + timeout));
    }

    /**
     * Decrements the persistent capture count.
     */
    public long decrementAndGetCount() {
      return this.count.decrementAndGet();
    }

    /**
     * Returns the capture result.
     */
    public CaptureResult getResult() {
      return this.result;
    }

    /**
     * Sets the capture result.
     */
    public void setResult(CaptureResult result) {
      this.result = result;
    }

    /**
     * Whether the message matches all capture conditions.
     */
    public boolean matches(SipServletMessage msg, Object source) {
      // With no conditions every message matches.
      for (Condition condition : conditions) {
        if (!condition.matches(msg, source)) {
          return false;
        }
      }
      return true;
    }

    public String toString() {
      return "MessageCapture[conditions=" + conditions + ", timeout=" + timeout +
          ", blocking=" + blocking + ", persistent=" + persistent + ", count=" + count.get() + "]";
    }
  }

  /**
   * Returns the singleton instance of the <code>CaptureHandler</code>.
   */
  public static CaptureHandler getInstance() {
    // Double-checked locking; it relies on myInstance being volatile.
    if (myInstance == null) {
      synchronized (CaptureHandler.class) {
        if (myInstance == null) {
          myInstance = new CaptureHandler();
        }
      }
    }
    return myInstance;
  }

  /**
   * Retrieved via <code>getInstance()</code>.
   */
  private CaptureHandler() {
  }

  /**
   * Initiates a capture of a message matching possible conditions including:
   * <ul>
   * <li>timeout (default is 32 seconds, a value of 0 is infinite)</li>
   * <li>count (allowed with persistence only, N matches before expiring the capture)</li>
   * <li>source (class name that triggered the capture)</li>
   * <li>req ('true' or 'false' if request or response)</li>
   * <li>resp ('true' or 'false' if response or request)</li>
   * <li>initial ('true' or 'false' if initial transaction or not)</li>
   * <li>branch ('true' or 'false' if branch or not)</li>
   * <li>auth ('true' or 'false' if any authorization header is present)</li>
   * <li>method (the request method)</li>
   * <li>ruri or r-uri (the request URI)</li>
   * <li>rcode or status (the response status code integer)</li>
   * <li>rtext (the response reason phrase)</li>
   * <li>a header by name, optionally qualified with top, bottom, instance, any or all (e.g., 2nd From header),</li>
   * <li>body (the message entire content; for multipart messages perhaps need to specify content type)</li>
   * <li>bodypart (a part of the message with the Content-Type header name if a multipart message)</li>
   * </ul>
   */
  public CaptureResult captureMessage(CaptureCallback callback,
                                      boolean blocking,
                                      boolean persistent,
                                      String... conditions) throws Exception {
    // Only one capture may be active at a time.
    MessageCapture msgCapture;
    synchronized (this) {
      MessageCapture current = this.msgCapture;
      if (current != null && !current.isTimedOut()) {
        throw new IllegalStateException("Message capture already set.");
      }
      msgCapture = new MessageCapture(callback, blocking, persistent, conditions);
      this.msgCapture = msgCapture;
    }
    // Non-blocking captures return at once; results arrive through the callback.
    if (!blocking) {
      return null;
    }
    try {
      synchronized(msgCapture) {
        // Returns when considerMessage or clearCapture notifies, or when the timeout passes; a
        // timeout of 0 waits until notified.
        if (msgCapture.getResult() == null) {
          msgCapture.wait(msgCapture.getTimeout());
        }
      }
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    // The capture ends here whether it matched, timed out or was cleared.
    synchronized (this) {
      if (this.msgCapture == msgCapture) {
        this.msgCapture = null;
      }
    }
    CaptureResult result = msgCapture.getResult();
    // A blocking call never returns null; an empty result means no match.
    return (result != null ? result : new CaptureResult(null, null));
  }

  /**
   * Clears the capture if currently set.
   */
  public void clearCapture() {
    // The field is read once so it cannot become null between the check and the notify.
    MessageCapture msgCapture = this.msgCapture;
    if (msgCapture != null) {
      synchronized(msgCapture) {
        // Wakes a blocked captureMessage, which then returns an empty result.
        msgCapture.notify();
      }
      this.msgCapture = null;
    }
  }

  /**
   * Returns a description of the capture in progress (if any).
   */
  public Object getCapture() {
    return this.msgCapture;
  }

  /**
   * Offers a message to the capture in progress, if any.
   */
  public void considerMessage(SipServletMessage msg, Object source) {

    MessageCapture msgCapture = this.msgCapture;

    if (msgCapture != null) {
      boolean persistent = msgCapture.isPersistent();
      // A one-shot capture that already has a result ignores further messages; matching runs
      // outside the lock.
      if (!msgCapture.isTimedOut() && (persistent || msgCapture.getResult() == null) &&
          msgCapture.matches(msg, source)) {
        synchronized (msgCapture) {
          // Persistent: each match uses one count, so count N captures N messages and the next
          // match ends the capture. One-shot: the outer check ensures no result, so this always
          // captures.
          if (!(persistent && msgCapture.decrementAndGetCount() >= 0L) &&
              msgCapture.getResult() != null) {
            // persistent capture count exhausted
            if (persistent) {
              this.msgCapture = null;
            }
          }
          else {
            CaptureResult result = new CaptureResult(msg, source);
            msgCapture.setResult(result);
            CaptureCallback callback = msgCapture.getCallback();
            if (callback != null) {
              // The callback runs while holding the capture's lock.
              callback.messageCaptured(result);
              if (!msgCapture.isPersistent()) {
                // Without a callback, a blocking captureMessage clears the capture after it wakes.
                this.msgCapture = null;
              }
            }
            if (msgCapture.isBlocking()) {
              msgCapture.notify();  // note this does not release synchronization
            }
          }
        }
      }
      else if (msgCapture.isTimedOut()) {
        this.msgCapture = null;
      }
    }
  }
}
