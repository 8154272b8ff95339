/*
 * Creates HashSet copies of a three-string list and stores them in a 10000 by 10000 array whose
 * rows are replaced on each pass, until an OutOfMemoryError. It prints the count before starting
 * and again after the error.
 */
package ch.dalbenex.util.collection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MemTest {

	public static void main(String[] args) {
		
	 
		long count = 0;
		
		List<String> strings = new ArrayList<String>();
		for (int i=0;i<3;i++){
			strings.add("foo" + i);
		}
		
		
		
		Object[][] objects = new Object[10000][];
		
		System.out.println(count);
		
		try {
		while (true){			
			for (int i=0;i<10000;i++){
				
				objects[i] = new Object[10000];
				
				for (int j=0;j<10000;j++){
					
						objects[i][j] = new HashSet<String>(strings);

						count++;
				}
				
			}
			
		} 
		} catch (OutOfMemoryError e){
			
			System.out.println(count);
			
		}
		
	}
}
