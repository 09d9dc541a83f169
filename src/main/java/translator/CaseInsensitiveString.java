package translator;

import java.util.Arrays;

/**
 * Case insensitive string implementation for efficient hash table look ups.
 *
 */
public final class CaseInsensitiveString {
	// NOTE: hash tables accept only objects (not primitive types). So char[] can not be used as key unless a wrapper is created that implements equals and hashCode
	private char[] charArray;
	/**
	 * With true, equals compares exact characters; the hash stays case folded either way, so equal
	 * objects still hash alike.
	 */
	private boolean caseSensitive;

    public CaseInsensitiveString(String s, boolean caseSensitive){
    	if(s == null){
            throw new NullPointerException();
    	}
    	charArray = s.toCharArray();
    	this.caseSensitive = caseSensitive;
    	// The hash is computed once from the upper case form, so strings differing only in case
    	// share a bucket.
    	hashCode = s.toUpperCase().hashCode();
    }
    
    public boolean equals(Object o) {
    	if(!caseSensitive){
    		if(o instanceof CaseInsensitiveString){
    			CaseInsensitiveString cs = (CaseInsensitiveString)o;
    			char[] arr = cs.toCharArray();
    			// Two instances with different flags compare using this instance's flag, so
    			// equality may not be symmetric between them.
    			return XMLHelper.equalsCaseInsensitive(charArray, arr);
    		}
    		return false;
    	}
    	else{
    		if(o instanceof CaseInsensitiveString){
    			CaseInsensitiveString cs = (CaseInsensitiveString)o;
    			char[] arr = cs.toCharArray();
    			return Arrays.equals(charArray, arr);
    		}
    		return false;
    	}
    }
    
    private volatile int hashCode = 0;
    public int hashCode() {
    	return hashCode;		
    }
    
    public String toString(){
    	return new String(charArray);
    }
    
    private char[] toCharArray(){
    	// The internal array is returned without copying and is meant only for equals.
    	return charArray;
    }
    
}
