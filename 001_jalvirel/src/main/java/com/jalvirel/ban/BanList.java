/*
 * Keeps banned address strings in a vector and mirrors them in a text file, one per line. The
 * constructor loads the file once. Adds append to both the file and the vector, and a removal
 * rewrites the whole file from the entries that remain. Lookups read only the vector. I/O
 * exceptions are caught and dropped.
 */
package com.jalvirel.ban;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class BanList{
    
    private File theFile;
    private Vector addresses = new Vector();

    public BanList(String filename){
        theFile = new File(filename);
        readBannedAddresses();
    }
    
    /**
     * Each line read becomes one entry, blank lines included; a missing file leaves the list
     * empty.
     */
    private void readBannedAddresses(){
        BufferedReader in = null;
        StringBuffer buffer = new StringBuffer();
        String line = null;
        try{
            in = new BufferedReader(new FileReader(theFile));
            while((line = in.readLine()) != null){
                addresses.add(line);
            }
            in.close();
        }catch(FileNotFoundException e){}
        catch(IOException io){}
    }
    
    public void addBannedAddressToFile(String address){
        try{
            BufferedWriter out = new BufferedWriter(new FileWriter(theFile, true));
            // The line break goes before the address, so a file started empty opens with a blank
            // line.
            out.write("\r\n" + address);
            out.close();

        }catch(IOException io){}
    }

    public void addBannedAddressToVector(String address){
            addresses.add(address);
    }
    
    /**
     * The file is written first; the vector is updated even if that write failed.
     */
    public void addBannedAddress(String address){
            addBannedAddressToFile(address);
            addBannedAddressToVector(address);
    }
    
    public void clearFile(){
        try{
            BufferedWriter out = new BufferedWriter(new FileWriter(theFile, false));
            out.write("");
            out.close();
        }catch(IOException io){}
    }
    
    /**
     * Every entry equal to the address is dropped, duplicates included, and each remaining entry
     * is appended again in its vector order.
     */
    public void removeBannedAddress(String address){
        clearFile();
        // Walk a copy so removals don't skip the following entry
        Enumeration e = ((Vector) addresses.clone()).elements();
        String temp = null;
        while(e.hasMoreElements()){
            temp = (String)e.nextElement();
            if(temp.equals(address)){
                addresses.remove(temp);
            }
            else{
                addBannedAddressToFile(temp);
            }
        }
    }
    
    /**
     * Linear scan with exact, case-sensitive String.equals.
     */
    public boolean isBannedAddress(String address){
        Enumeration e = addresses.elements();
        while(e.hasMoreElements()){
            if(((String)e.nextElement()).equals(address)){
                return true;
            }
        }
        return false;
      }
    
}
