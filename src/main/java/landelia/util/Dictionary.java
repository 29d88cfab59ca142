/*
 * Loads a lowercased word list from the "common_words.txt" resource into one shared instance, on a
 * timer thread 250 ms after the first request. The loading task holds the lock while it reads, so
 * readers of the list wait for it to finish.
 */
package landelia.util;

import landelia.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;

public class Dictionary {
	private static Dictionary dictionary = null;
	private final Lock DICTIONARY_LOCK = new ReentrantLock();
	private List<CString> dictWords = null;
	private static final Logger LOG = Log.getFor(Dictionary.class);
	
	private Dictionary() {};
	
	/**
	 * The first call only schedules the load and returns at once, so the words may not be there
	 * yet.
	 */
	public static Dictionary getDictionary() {
		if(dictionary == null) {
			dictionary = new Dictionary();
			dictionary.loadPasswordDictionary();
		}
		return dictionary;
	}

	private void loadPasswordDictionary() {
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Cancelling both the task and the timer lets the timer thread end after this
				// single run.
				cancel();
				timer.cancel();
				DICTIONARY_LOCK.lock();
				dictWords = new LinkedList<CString>();
				InputStream dictStrm = null;
				try {
					dictStrm = SysUtils.getEWResource("common_words.txt").openStream();
					BufferedReader theReader = new BufferedReader(new InputStreamReader(dictStrm));
					String theLine = theReader.readLine();
					while(theLine != null) {
						// Lines starting with "-" are skipped.
						if(!theLine.startsWith("-")) {
							dictWords.add(new CString(theLine.toLowerCase()));
						}
						theLine = theReader.readLine();
					}
				} catch (IOException | RuntimeException ioExcept) {
					LOG.warn("Error reading dictionary data");
					// On failure the list keeps whatever entries were read so far, still as a
					// LinkedList.
					DICTIONARY_LOCK.unlock();
					return;
				} finally {
					try {
						dictStrm.close();
					} catch(Exception ex) {}
				}
				LOG.info("Loaded dictionary with {} entries", dictWords.size());
				// Copying into an ArrayList gives fast indexed access.
				dictWords = new ArrayList<CString>(dictWords);
				DICTIONARY_LOCK.unlock();
			}
		};
		timer.schedule(task, 250);
	}
	
	/**
	 * Returns null if called before the task has taken the lock.
	 */
	public List<CString> getDictWords() {
		DICTIONARY_LOCK.lock();
		try {
			return dictWords;
		} finally {
			DICTIONARY_LOCK.unlock();
		}
	}
}
