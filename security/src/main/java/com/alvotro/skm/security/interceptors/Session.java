/*
 * Loads a login session from a server-side session file and checks it. getSession checks the id's
 * form and reads sess_<id> from the session directory. It pulls out userid, status, user_ip and
 * csrf_token with a regex, then rejects sessions that are not "LoggedIn" or lack a user id. The
 * returned object then answers checkToken and validate calls. A bad or closed session raises the
 * unchecked SecurityException, while read failures and incomplete data raise SecurityFault.
 */
package com.alvotro.skm.security.interceptors;

import com.alvotro.skm.fw.security.SecurityFault;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Session {

    /**
     * The session cookie name and the CSRF Token Parameter Name
     */
    public static final String SESSION_COOKIE_NAME = "PHPSESSID";
    public static final String CSRF_TOKEN_PARAM_NAME = "token";

    /**
     * The new CSRF token name
     */
    public static final String NEW_CSRF_TOKEN_PARAM_NAME = "X-token";

    /**
     * The CSRF Token Cookie Name
     */
    public static final String CSRF_TOKEN_COOKIE_NAME = "token";
    
    /**
     * Only whole ids of 40 or more ASCII letters and digits pass, which also keeps path separators
     * out of the file name built below; a 39-character id gets "Invalid session ID".
     */
    protected static final Pattern SessionIdPattern = Pattern.compile("[0-9a-zA-Z]{40,}+");

    /**
     * Matches string entries shaped name|s:length:"value"; so userid|s:3:"123"; yields key
     * "userid" and value "123"; values may hold only word characters, dots and hyphens.
     */
    protected static final Pattern SessionVariablePattern = Pattern.compile("(\\w+)\\|s:\\d+:\"([\\w\\.\\-]+)\";");
    /**
     * Uses /tmp/ when the OS name contains "Mac" and the fixed system path otherwise.
     */
    protected static final String SessionDirectory = System.getProperty("os.name", "").indexOf( "Mac" ) == -1 ? 
    		"/var/lib/php/session/" : "/tmp/";
    

    /**
     * Zero means no user id was found; getSession rejects such sessions.
     */
    protected int userid = 0;

    /**
     * The status of the session (should be "LoggedIn");
     */
    protected String status = null;

    /**
     * The IP address from which the user logged in
     */
    protected String ip = null;
    
    /**
     * The CSRF token value
     */
    protected String csrf = null;

    protected Session(){
    }

    public static Session getSession(String sessionid) throws SecurityException, SecurityFault {
        if ( sessionid != null && SessionIdPattern.matcher(sessionid).matches()){
            File file = new File(SessionDirectory+"sess_"+sessionid);
            // A missing file is treated as an unknown id, and an empty file as a closed session.
            if (! file.exists()){
                throw new SecurityException("Invalid session ID");
            }
            if (file.length() == 0){
                throw new SecurityException("Session closed");
            }
            Session session = new Session();
            // read the file into a buffer to find the session variables
            FileInputStream input = null;
            byte[] buffer = new byte[(int)file.length()];
            try {
                input = new FileInputStream(file);
                input.read(buffer);
                Matcher matcher = SessionVariablePattern.matcher(new String(buffer));
                // If a key appears more than once, the last match wins.
                while(matcher.find()){
                    String key = matcher.group(1);
                    try{
                        if (key.equals("userid")){
                            // A non-integer value is ignored, leaving userid at 0, which the check
                            // below turns into a SecurityFault.
                            session.userid = Integer.parseInt(matcher.group(2));
                        } else if (key.equals("status")){
                            session.status = matcher.group(2);
                        } else if (key.equals("user_ip")){
                            session.ip = matcher.group(2);
                        } else if (key.equals("csrf_token")){
                            session.csrf = matcher.group(2);
                        }
                    } catch (NumberFormatException e){
                    }
                }
                // Updates the file's modification time after each successful read.
                file.setLastModified(System.currentTimeMillis());
            } catch (IOException e) {
                throw new SecurityFault("Failed to read session file: "+file.getAbsolutePath()+" - "+e.getMessage());
            } finally {
                if (input != null){
                    try { input.close(); } catch (IOException e) {input = null;}
                }
            }
            // A missing status is a SecurityFault, but any status other than "LoggedIn" is a
            // SecurityException "Session closed".
            if (session.status == null){
                throw new SecurityFault("Failed to retrive session status ["+sessionid+"]");
            } else if (!session.status.equals("LoggedIn")){
                throw new SecurityException("Session closed");
            }
            if (session.userid == 0){
                throw new SecurityFault("Failed to retrive session userid ["+sessionid+"]");
            }
            return session;
        }
        else {
            throw new SecurityException("Invalid session ID");
        }
    }

    public void checkToken(String csrftoken){
        // Also fails when the session holds no token, because equals(null) is false.
        if (csrftoken == null || !csrftoken.equals(csrf)){
            throw new SecurityException("Forbidden"); 
        }
    }
    
    public void validate(String address, String csrftoken)
        throws SecurityException
    {
        // A null address skips the IP comparison and a null token skips the token check, so
        // validate(null, null) accepts any session getSession returned.
        if (address != null && !address.equals(ip)){
            throw new SecurityException("Invalid session address");
        }
        if (csrftoken != null){
            checkToken(csrftoken);
        }
    }
    public int getUserid(){
        return userid;
    }
}
