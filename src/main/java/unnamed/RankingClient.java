/*
 * Runs ranking-server requests one at a time on a background thread and reports results to a Menu.
 * Each public request method refuses to start while busy is set. It stores its parameters in
 * fields, selects an action and starts a thread. That thread's run builds the query, sends it
 * through HttpTransport, parses the reply with PropertyParser and checks STATUS. After clearing
 * busy it delivers success or a GameException code through the matching listener callback. cancel
 * sets the static aborted flag, which run and HttpTransport poll between steps; an aborted request
 * returns without any callback.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

final public class RankingClient implements Runnable {

    private Menu         listener;
    /**
     * Set by a request method and cleared on every return path in run; while set, further requests
     * are ignored rather than queued.
     */
    public boolean              busy = false;
    private HttpTransport       transport;
    public HttpConnection       connection = null;
    /**
     * Overwritten with an entry of gameIds by every request method whose action sends it.
     */
    private int                 gameId  = 1050;
    /**
     * Ids parsed from the constructor's list; request methods take an index into this array, not a
     * server id.
     */
    private int[]               gameIds = new int[16];
    private int                 action  = -1;

    public  String              nickname = "";
    public  String              password = "";
    public  int                 userId   = 0;
    public  long                rank     = 0;
    
    /**
     * Static, so cancel on any instance is seen by every RankingClient and by HttpTransport.
     */
    public static boolean       aborted  = false;
    /**
     * Time of the last request start in milliseconds, or -1 after cancel; isTimedOut measures from
     * it.
     */
    private long                startTime=-1;

    private static final int ACTION_REG_USER         = 1;
    private static final int ACTION_LOGIN_USER       = 2;
    private static final int ACTION_GET_RANK_RANGE   = 3;
    private static final int ACTION_SAVE_USER_RANK   = 4;
    private static final int ACTION_GET_RANK_VICINITY= 5;

    public RankingClient(String address,String gameIdList,Menu menu) {
        int start=0,count=0;
        this.transport = new HttpTransport(address);
        String id = null;

        // Parse the comma-separated list of game ids
        for (int i=0; i<gameIdList.length(); i++)
         if ((gameIdList.charAt(i)==',') || (i == gameIdList.length() - 1)) {
              id=gameIdList.substring(start, (i == gameIdList.length() - 1) ? i + 1 : i);
              gameIds[count++] = Integer.parseInt(id);
              start=i+1;
         }
        listener  = menu;
    }

    /**
     * Only sets the flag; a thread blocked in a network call carries on until that call returns
     * and reaches the next check.
     */
    public final void cancel () { aborted = true; startTime=-1; }
    
    public final void run () {
        StringBuffer       request;
        ResponseData response;
        String             status;
        byte[]             data;
        
        // Reset at the start of every request, so only a cancel made after this point stops it.
        aborted = false;
        
        // action was set by the request method just before starting the thread; each case ends in
        // return or break, so none falls into the next.
        switch (action) {
          
        case ACTION_REG_USER:           
            try {        
                request = new StringBuffer();
                // Register sends only the encoded nickname and password; no game id is part of
                // this request.
                request.append("Action").append("=").append("RegisterUser")
                       .append("&");
                request.append("Nickname").append("=").append(urlEncode(nickname))
                       .append("&");
                request.append("Password").append("=").append(urlEncode(password));

                // Each abort check returns with busy cleared but without calling the listener, so
                // the menu receives no result for a cancelled request.
                if (aborted) { busy=false; return; }
                connection = transport.open(request.toString());
                
                if (aborted) { busy=false; return; }
                data     = transport.readResponse(connection);
                if (aborted) { busy=false; return; }
                response = PropertyParser.parse(data,"UTF-8");
                if (aborted) { busy=false; return; }
                status   = response.get("STATUS");
                
                if (aborted) { busy=false; return; }
                // STATUS values map to codes: UnknownGameId -7, NicknameAlreadyExists -3, anything
                // else other than OK -1; a missing STATUS is null and also gives -1.
                if      ("UnknownGameId".equals(status))
                    throw new GameException(-7);
                else if ("NicknameAlreadyExists".equals(status))
                    throw new GameException(-3);
                else if (!"OK".equals(status))
                    throw new GameException(-1);
                if (aborted) { busy=false; return; }
                String tmp = response.get("UserID");
                int z=0;
                // A missing or non-numeric UserID gives -104, since parseInt of null also throws
                // NumberFormatException.
                try { z = Integer.parseInt(tmp); }
                catch (NumberFormatException err)
                    { throw new GameException(-104); }
                
                // busy is cleared before the callback so the listener can start another request
                // from inside it.
                busy=false;
                listener.onRegister(z,nickname,password);
                return; 
            }
            catch (GameException err) {
              System.out.println("-------------regUserPerformed--------"+err);err.printStackTrace();
              busy=false;
              // The same callback carries the negative error code in place of the user id.
              listener.onRegister(err.errorCode,nickname,password);
              return;
            }

        case ACTION_LOGIN_USER:
            try {        
                request = new StringBuffer();
                request.append("Action").append("=").append("LoginUser")
                       .append("&");
                request.append("Nickname").append("=").append(urlEncode(nickname))
                       .append("&");
                request.append("Password").append("=").append(urlEncode(password));

                if (aborted) { busy=false; return; }
                connection = transport.open(request.toString());
                
                if (aborted) { busy=false; return; }
                data     = transport.readResponse(connection);
                if (aborted) { busy=false; return; }
                response = PropertyParser.parse(data,"UTF-8");
                if (aborted) { busy=false; return; }
                status   = response.get("STATUS");
                
                if (aborted) { busy=false; return; }
                // Login adds InvalidLogin -4 and InvalidPassword -5 to the mapping used for
                // register.
                if      ("UnknownGameId".equals(status))
                    throw new GameException(-7);
                else if ("InvalidLogin".equals(status))
                    throw new GameException(-4);
                else if ("InvalidPassword".equals(status))
                    throw new GameException(-5);
                else if (!"OK".equals(status))
                    throw new GameException(-1);
                if (aborted) { busy=false; return; }
                String tmp = response.get("UserID");
                int z=0;
                try { z = Integer.parseInt(tmp); }
                catch (NumberFormatException err)
                    { throw new GameException(-104); }
                busy=false;
                listener.onLogin(z,nickname,password);
                return; 
            }
            catch (GameException err) {
              busy=false;
              listener.onLogin(err.errorCode,nickname,password);
              return;
            }

           
        case ACTION_GET_RANK_RANGE:
            // Format the query string to the server
            try {        
                request = new StringBuffer();
                request.append("Action").append("=").append("GetRankRange")
                       .append("&");
                // The top list always starts at rank 0 with an empty Club value.
                request.append("GameId").append("=").append(gameId)
                       .append("&");
                request.append("RangeStart").append("=0")
                       .append("&");
                request.append("Club").append("=");

                if (aborted) { busy=false; return; }
                connection = transport.open(request.toString());
                if (aborted) { busy=false; return; }
                data     = transport.readResponse(connection);
                if (aborted) { busy=false; return; }
                response = PropertyParser.parse(data,"UTF-8");
                if (aborted) { busy=false; return; }
                status   = response.get("STATUS");

                // Only UnknownGameId is singled out; every other non-OK status gives -1.
                if ("UnknownGameId".equals(status))
                    throw new GameException(-7);
                else if (!"OK".equals(status))
                    throw new GameException(-1);
                if (aborted) { busy=false; return; }
                ScoreEntry[] ranks=fetchScores(response);

                busy=false;
                // Code 0 means success; the entries arrive sorted highest score first.
                listener.onScores(0,ranks);
                return;
            }
           
            catch (GameException err) {
              busy=false;
              // On failure the entry list is null.
              listener.onScores(err.errorCode,null);
              return;
            }

        case ACTION_SAVE_USER_RANK:    
            try {        
                request = new StringBuffer();
                request.append("Action").append("=").append("SaveUserRank")
                       .append("&");
                request.append("GameId").append("=").append(gameId)
                       .append("&");
                request.append("UserID").append("=").append(userId)
                       .append("&");
                // rank is a long and is sent as decimal text; CustomData is sent empty.
                request.append("Rank").append("=").append(rank)
                       .append("&");
                request.append("CustomData").append("=");


                if (aborted) { busy=false; return; }
                connection = transport.open(request.toString());
                if (aborted) { busy=false; return; }
                data     = transport.readResponse(connection);
                if (aborted) { busy=false; return; }
                response = PropertyParser.parse(data,"UTF-8");
                if (aborted) { busy=false; return; }
                status   = response.get("STATUS");

                if ("UnknownGameId".equals(status))
                    throw new GameException(-7);
                // UnknownUserId gives -6.
                if ("UnknownUserId".equals(status))
                    throw new GameException(-6);
                else if (!"OK".equals(status))
                    throw new GameException(-1);
                busy=false;
                // No payload; code 0 means the rank was stored.
                listener.onRankSaved(0);
                return;
            }

            catch (GameException err) {
              busy=false;
              listener.onRankSaved(err.errorCode);
              return;
            }
 

        case ACTION_GET_RANK_VICINITY: 
            try {      

                request = new StringBuffer();
                request.append("Action").append("=").append("GetRankVicinity")
                       .append("&");
                request.append("GameId").append("=").append(gameId)
                       .append("&");
                request.append("UserID").append("=").append(userId)
                       .append("&");
                request.append("Club").append("=");

                // There is no abort check before connecting here; if aborted, transport.open
                // returns null and the check below returns.
                connection = transport.open(request.toString());
                if (aborted) { busy=false; return; }
                data     = transport.readResponse(connection);
                if (aborted) { busy=false; return; }
                response = PropertyParser.parse(data,"UTF-8");
                if (aborted) { busy=false; return; }

                status   = response.get("STATUS");
                if (aborted) { busy=false; return; }

                // RankNotExists gives -8, other non-OK statuses -1.
                if      ("UnknownGameId".equals(status))
                    throw new GameException(-7);
                else if ("RankNotExists".equals(status))
                    throw new GameException(-8);
                else if (!"OK".equals(status))
                    throw new GameException(-1);
                if (aborted) { busy=false; return; }
                // First is parsed as an int, -104 if missing or non-numeric, and passed to
                // onScoresPaged as its third argument; fetchScores leaves the First key out of the
                // entries.
                String tmp = response.get("First");
                int z=0;
                try { z = Integer.parseInt(tmp); }
                catch (NumberFormatException err)
                   { throw new GameException(-104); }
                if (aborted) { busy=false; return; }
                ScoreEntry[] ranks   = fetchScores(response);
                if (aborted) { busy=false; return; }

                busy=false;
                listener.onScoresPaged(0,ranks,z);
             }
            catch (GameException err) {
              busy=false;
              // Failure reports null entries and -1 in place of First.
              listener.onScoresPaged(err.errorCode,null,-1);
            }
            break;
        }
    }

    /**
     * Ignored without notice while a request runs; the worker thread reads the nickname and
     * password fields.
     */
    public final void registerUser(String nickname,String password) {
        if (busy) return;
        busy     = true;
        this.nickname = nickname;
        this.password = password;
        action   = ACTION_REG_USER;
        // startTime is recorded after the thread starts, so the request may already be running
        // when it is set.
        new Thread(this).start();startTime=System.currentTimeMillis();
    }

    public final void loginUser(String nickname,String password) {
        if (busy) return;
        busy     = true;
        this.nickname = nickname;
        this.password = password;
        action   = ACTION_LOGIN_USER;
        new Thread(this).start();startTime=System.currentTimeMillis();
    }

    /**
     * gameId here is an index into gameIds, not the id sent to the server.
     */
    public final void saveUserRank(int userId,long rank,int gameId) {
        if (busy) return;
        busy     = true;
        this.userId   = userId;
        this.rank     = rank;
        this.gameId   = gameIds[gameId];
        action   = ACTION_SAVE_USER_RANK;
        new Thread(this).start();startTime=System.currentTimeMillis();
    }

    public final void getRankRange(int gameId) {
        if (busy) return;
        busy     = true;
        this.gameId   = gameIds[gameId];
        action   = ACTION_GET_RANK_RANGE;
        new Thread(this).start();startTime=System.currentTimeMillis();
    }

    public final void getRankVicinity(int gameId,int userId) {
        if (busy) return;
        busy     = true;
        this.gameId   = gameIds[gameId];
        this.userId   = userId;
        action   = ACTION_GET_RANK_VICINITY;
        new Thread(this).start();startTime=System.currentTimeMillis();
    }

    // Every key of the response except STATUS and First is a nickname mapped to its score;
    // the entries are returned sorted by score, highest first
    private ScoreEntry[] fetchScores(ResponseData response) {
        String[] names   = response.keys();
        System.err.println("fetchScores(): users.length: "+names.length);
        // Every key except STATUS and First becomes one entry, so STATUS is expected to be
        // present; e.g. keys STATUS, First, alice, bob give 2 entries.
        ScoreEntry[] ranks   = new ScoreEntry[names.length - (response.get("First") == null ? 1 : 2)];
        boolean      sorted  = false;
        ScoreEntry   cache;
        
        // Pack out the game ranks
        int kk=0;
        for (int i = 0; i < names.length; i++) {
            // parseInt throws NumberFormatException on any non-numeric value, which run's
            // GameException handlers do not catch.
            if (!names[i].equals("STATUS") && !names[i].equals("First"))
                ranks[kk++] = new ScoreEntry(names[i],
                                             Integer.parseInt(response.get(names[i]))      
                                                         );
        }
        System.err.println("fetchScores(): ranks.length: "+ranks.length);

        //Bubble Sort
        do {
            // sorted records that a pass swapped something, and passes repeat until one makes no
            // swap; e.g. scores 3, 7, 5 become 7, 5, 3 on the first pass, and the second pass ends
            // the loop. Equal scores are never swapped, so ties keep the hashtable's key order.
            sorted = false;
            for (int i = 0; i < ranks.length - 1; i++)
                if (ranks[i].score < ranks[i+1].score) {
                    cache = ranks[i];
                    ranks[i] = ranks[i+1];
                    ranks[i+1] = cache;
                    sorted = true;
                }
        } while (sorted);
        System.err.println("fetchScores(): after sort ranks.length: "+ranks.length);
        return ranks;
    }
    
    // Percent-encodes a query parameter value (UTF-8)
    private static String urlEncode(String s) {
        byte[] bytes;
        // Text is escaped after UTF-8 encoding, e.g. "a b" becomes "a%20b"; if UTF-8 is
        // unsupported the platform default encoding is used.
        try { bytes = s.getBytes("UTF-8"); }
        catch (java.io.UnsupportedEncodingException err) { bytes = s.getBytes(); }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            // Letters, digits and - _ . * pass through unchanged; every other byte becomes % plus
            // two uppercase hex digits.
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                || b == '-' || b == '_' || b == '.' || b == '*')
                sb.append((char)b);
            else
                sb.append('%').append("0123456789ABCDEF".charAt(b >> 4))
                  .append("0123456789ABCDEF".charAt(b & 15));
        }
        return sb.toString();
    }

    public final boolean isTimedOut(){
           // True only while a start time is recorded and more than 3*60*1000 = 180000 ms have
           // passed; cancel resets startTime so this then reads false. It does not clear busy.
           if ((startTime<=0) || ((System.currentTimeMillis()-startTime)<=3*60*1000)) return false;       
            return true;
    } 
}
