package com.ixvaza.android.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixvaza.android.DalApplication;
import com.ixvaza.android.DalSessionManager;
import com.ixvaza.android.http.DalWebQuery;
import com.ixvaza.android.model.DalAccount;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NumberService extends Service {
	
	private static final String LOG_TAG = NumberService.class.getSimpleName();
	
    /* Counts the looked-up numbers that the server reports as added */
    private int addedCount;
    
	/**
	 * Keeps a second start command from launching another sync while one is in progress.
	 */
	private boolean syncRunning = false;

    @Override
    public IBinder onBind(Intent intent) {
    	return null;
    }

    @Override
    public void onCreate() {
    	
        if (DalApplication.DEBUG) {
        	String message = Thread.currentThread() + " onCreate()";
        }
        
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	
        if (DalApplication.DEBUG) {
        	String message = Thread.currentThread() + " onDestroy()";
        }
    	
    	super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
    	
        if (DalApplication.DEBUG) {
        	String message = Thread.currentThread() + " onStartCommand()";
        }

    	if (!syncRunning) {
			
    		syncRunning = true;
    		Thread t = new Thread(new Runnable() {
				
    			@Override
    			public void run() {
				
    				List<String> numbers = DeviceContactsManager.getInstance(NumberService.this).getAllPhoneNumbers();
			
    				if (null != numbers && numbers.size() > 0) {
				
    					/*
    					 * This part is the interaction with (local) persistent
    					 * storage and the (remote) server to see if there are any new
    					 * numbers belonging to users of the service.
    					 */
    					analyzeNumbers(numbers);

    				}
    				// Cleared on the worker thread before stopSelf so a later start can sync
    				// again.
    				syncRunning = false;
    				stopSelf();
    			}
	
    		});
		
    		t.start();
    	}
    	    	
		// The service is not restarted if killed; the next explicit start begins a fresh sync.
		return Service.START_NOT_STICKY;
    }
    
    /**
     * Checks the numbers of the device phone book that are due for a check
     * against the server and records when each of them was checked.
     * 
     * @param numbers A list of all phone numbers in the device phone book as of now
     */
    private void analyzeNumbers(List<String> numbers) {
    	
    	final boolean V = DalApplication.DEBUG;
    	
        if (V) {
        	String message = Thread.currentThread() + " analyzeNumbers()";
        }
    	
        if (V) {
        	String message = "Raw numbers currently in device contacts: " + numbers;
        }
        
        /*  
         * This is a map that maps numbers to timestamps. The timestamps indicate the
         * last time the server was contacted to decide if this number belongs to
         * a user of the DAL service.
         */
        Serializable stored = DalSessionManager.readObjectFromFile("checkednumbers", this);
        // Anything in the file that is not a Map is treated as no stored history, so every number
        // is due.
        @SuppressWarnings("unchecked")
		Map<String, Long> checkedMap = (stored instanceof Map) ? (Map<String, Long>) stored : null;
        if (V) {
        	String message = "checkedMap read from disk: " + checkedMap;
        }

        /*
         * Remove numbers from the map that we don't have in our raw collected this time around
         * (deleted from the device phone book). Note that numbers not in this
         * map at all have never been checked as belonging to a DAL user.
         */
        boolean checkedMapModified = (checkedMap != null) ? checkedMap.keySet().retainAll(numbers) : false;
        
        
        /*
         * List of all raw numbers that lack an entry in the persistent map (not previously
         * checked) or whose last check is older than one day.
         */
        List<String> submitList = new ArrayList<String>();
        for (String num : numbers) {
			if (isDueForCheck(num, checkedMap)) {
				submitList.add(num);
			}
		}

        Set<String> lookupResult = null;
        // Reset here because lookupCallerIds increments it per batch during this run.
        addedCount = 0;
        if (DalApplication.DEBUG) {
        	String message = "submitList: " + submitList;
        }

        
        /* The numbers due for a check are sent to the server in batches of 100. */
        if (submitList.size() > 0) {
        	
        	// count is the exclusive end of the current batch; e.g. 250 numbers give [0,100),
        	// [100,200), [200,250).
        	int i = 0, count = Math.min(submitList.size(), 100);
        	while (i < count) {
            	
            	List<String> sublist = submitList.subList(i, count);
            	
            	if (DalApplication.DEBUG) {
            		String message = "Processing sublist " + "[" + i + ", " + count + ") => " + sublist;
            	}
            	
            	Set<String> sublistLookupResult = lookupCallerIds(sublist);
        
            	if (DalApplication.DEBUG) {
            		String message = "Matching caller IDs for above sublist: " + sublistLookupResult;
            	}	

            	if (sublistLookupResult != null) {
            		if (lookupResult == null) {
            			// The first non-null batch result set is reused and later batches are
            			// merged into it.
            			lookupResult = sublistLookupResult;
            		} else {
            			lookupResult.addAll(sublistLookupResult);
            		}
            	}
            	
            	i += 100;
            	count = Math.min(submitList.size(), i + 100);
            }
        	
        	if (V) {
        		String message = "All matching caller IDs (normalized): " + lookupResult;
        	}

        	if (V) {
        		String message = "Number of contacts added: " + addedCount;
        	}
        	
        	/*
        	 * Numbers matching a returned caller ID get a timestamp far in the future,
        	 * so they are not checked again; all others get the current time.
        	 */
        	if (lookupResult != null) {
        		
        		checkedMap = (checkedMap != null) ? checkedMap : new HashMap<String, Long>();
        		
        		for (String num : submitList) {
            		// 3000000000000L ms lies far beyond the current time, so isDueForCheck stays
            		// false for matched numbers.
            		checkedMap.put(num, containsCallerId(num, lookupResult) ? 3000000000000L : System.currentTimeMillis());
        		}
        		checkedMapModified = true;
        	}
        }
        
        if (checkedMapModified) {
        	if (V) {
        		String message = "saving updated checkedMap: " + checkedMap;
        	}
        	// Written only when entries were pruned or new timestamps were added.
        	DalSessionManager.writeObjectToFile((Serializable) checkedMap, "checkednumbers", this);
        }
    	
        /* If we've added at least one new contact, we perform a sync with the server */
        if (addedCount > 0) {
            // Runs only when the server reported at least one record as added during this run.
            ContactManager.getInstance(this).fetchServerContacts();			
        }
    }
    
    /**
     * Checks if any of the normalized caller IDs contains the normalized number.
     */
    private boolean containsCallerId(String number, Set<String> callerIds) {
    	boolean result = false;
    	// Both sides are stripped with the same pattern so formatting does not stop a match.
    	number = DalSessionManager.PHONE_STRIP_PATTERN.matcher(number).replaceAll(""); 
    	for (String id : callerIds) {
    		// Containment, not equality, lets a caller ID with a country prefix match a local
    		// number; an empty stripped number matches any ID.
    		if (id.contains(number)) {
    			result = true;
    			break;
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Checks if a number is due for check against the DAL server.
     */
    private boolean isDueForCheck(String rawNumber, Map<String, Long> checkedMap) {
    	
    	if (checkedMap == null) {
    		return true;
    	}
    	    	
    	Long lastCheckTime = checkedMap.get(rawNumber);
    	if (lastCheckTime == null) {
    		return true;
    	}
    	
		// 86400000 ms is 24 hours; a number checked at time T is due again after T + 86400000.
		return (System.currentTimeMillis() > (lastCheckTime + 86400000L));    	
    }
    
    /**
     * @blocking! Do not invoke on the main thread!
     * 
     * @return The normalized caller IDs found, or null if none could be looked up
     */
    private Set<String> lookupCallerIds(List<String> numbers) {

    	DalAccount account = DalSessionManager.getInstance(this).getAccount();
    	if (account == null) {
    		// Without an account nothing is looked up and null is returned, like a failed query.
    		return null;
    	}
    	
    	Set<String> result = null;

    	DalWebQuery.QueryResult r = DalWebQuery.addContactsByNumber(account.getCustomerPassword(), account.getPassword(), numbers);
    	if (r == null) {
    		return result;
    	}
    		
    	switch (r.response) {
    	
			case SUCCESS:
									
				@SuppressWarnings("unchecked")
				Map<String, CallerIdRecord> lookupResult = (Map<String, CallerIdRecord>) r.data;
				/* Normalized caller IDs; numbers are matched against them by containment */
				result = new HashSet<String>();
				for (CallerIdRecord entry : lookupResult.values()) {
					// Caller IDs are stored stripped so containsCallerId can compare digits
					// directly.
					result.add(DalSessionManager.PHONE_STRIP_PATTERN.matcher(entry.getCallerId()).replaceAll(""));
					if (entry.isAdded()) {
						// Counts across all batches of one run into the field shared with
						// analyzeNumbers.
						addedCount++;
					}
				}

	            if (DalApplication.DEBUG) {
	            	String message = Thread.currentThread() + " add_by_number" + " SUCCESS time " + r.elapsedMillis + 
	                                                ", failed attempts " + r.attempts + ", read timeout " + r.timeoutMillis;
	            }
	            
				break;
		
			default:
	            if (DalApplication.DEBUG) {
	            	String message = Thread.currentThread() + " add_by_number" + " FAIL time " + r.elapsedMillis + ", response " + r.response +
	                                                    ", read timeout " + r.timeoutMillis;
	            }				
	            break;
    	}
        
        return result;
    }

}
