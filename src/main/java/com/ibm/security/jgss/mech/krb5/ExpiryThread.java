/*
 * Background sweeper for KeyCache instances. Callers record a timestamp per cache name with
 * setTimestamp(). run() wakes once per interval, and for each recorded name whose timestamp is at
 * least half an interval old, it locks that cache and clears and nulls every non-null entry. The
 * loop never ends, and an interrupt only shortens the current sleep.
 */
package com.ibm.security.jgss.mech.krb5;

import java.util.Enumeration;
import java.util.Hashtable;

class ExpiryThread extends Thread {

    /**
     * Sweep period in milliseconds; half of it is the age at which a stamped cache is emptied.
     */
    long interval;

    /**
     * Maps a cache name to the time in milliseconds it was last stamped; nothing here removes a
     * name once added.
     */
    Hashtable timestamps = new Hashtable();

    boolean running;

    private static final String messages[];

    static {
        messages = initMessages();
    }

    ExpiryThread(int seconds) {
        // Seconds are scaled to milliseconds, so 60 gives an interval of 60000.
        interval = seconds * 1000;
    }

    public synchronized void setTimestamp(String s, long l) {
        timestamps.put(s, new Long(l));
    }

    @Override
    public void run() {
        while(true)  {
            try {
                // An interrupt is ignored, so waking early just starts the sweep sooner.
                Thread.sleep(interval);
              }
            catch(InterruptedException e) {
            }
            KeyCache.getDebug().out(4, messages[0]);
            long l = System.currentTimeMillis();
            Enumeration enumeration = timestamps.keys();
            do {
                if(!enumeration.hasMoreElements())
                    break;
                String s = (String)enumeration.nextElement();
                KeyCache cache = (KeyCache)KeyCache.getInstances().get(s);
                // Holding the cache's monitor keeps other code synchronized on it from seeing the
                // entries half cleared.
                synchronized(cache) {
                    // With a 60000 ms interval the threshold is 30000 ms, so a cache stamped 40000
                    // ms ago is emptied while one stamped 10000 ms ago is kept.
                    if(l - ((Long)timestamps.get(s)).longValue() >= interval / 2L) {
                        KeyCache.getDebug().out(4, messages[1]);
                        for(int i = 0; i < KeyCache.getEntries(cache).length; i++)
                            if(KeyCache.getEntries(cache)[i] != null) {
                                // Each entry is cleared before its slot is nulled, so the removed
                                // object is emptied as well as dropped.
                                KeyCache.getEntries(cache)[i].clear();
                                KeyCache.getEntries(cache)[i] = null;
                            }

                    }
                }
            } while(true);
        }
    }

    private static String[] initMessages() {
        String as[] = new String[2];
        as[0] = decode("");
        as[1] = decode("");
        return as;
    }

    // Message keys are stored XOR-obfuscated with a five-character key.
    private static String decode(String s) {
        char ac[] = s.toCharArray();
        int i = 0;
        while (i < ac.length) {
            int key;
            switch(i % 5)
            {
            case 0: // '\0'
                key = 83;
                break;

            case 1: // '\001'
                key = 21;
                break;

            case 2: // '\002'
                key = 44;
                break;

            case 3: // '\003'
                key = 80;
                break;

            default:
                key = 32;
                break;
            }
            ac[i] = (char)(ac[i] ^ key);
            i++;
        }
        return (new String(ac)).intern();
    }
}
