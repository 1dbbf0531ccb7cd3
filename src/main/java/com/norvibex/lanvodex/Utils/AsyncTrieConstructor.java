/*
 * Base for building a Trie off the main thread: subclasses fill trieReference from listOfData in
 * doInBackground and receive the returned trie in storeResult, which AsyncTask calls on the main
 * thread once the work completes. A null trie passed to the constructor is replaced with a new
 * empty one.
 */
package com.norvibex.lanvodex.Utils;

import android.os.AsyncTask;

import java.util.Collection;

public abstract class AsyncTrieConstructor<T> extends AsyncTask<Void, Void, Trie<T>>{

    protected Trie<T> trieReference;
    protected Collection<T> listOfData;

    public AsyncTrieConstructor(Collection<T> listOfData, Trie<T> trieReference) {
        this.listOfData = listOfData;
        if(trieReference == null){
            this.trieReference = new Trie<T>();
        }else{
            this.trieReference = trieReference;
        }
    }

    protected abstract void storeResult(Trie<T> trieReference);

    @Override
    protected abstract Trie<T> doInBackground(Void... voids);

    @Override
    protected void onPostExecute(Trie<T> trie) {
        super.onPostExecute(trie);

        storeResult(trie);
    }
}
