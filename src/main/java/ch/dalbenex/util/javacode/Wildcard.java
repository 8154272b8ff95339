/*
 * Turns a JavaType into its source-code form as a plain type, an upper-bounded wildcard or a
 * lower-bounded wildcard, each built from getJavaName.
 */
package ch.dalbenex.util.javacode;

public enum Wildcard {

	  NONE {

	    @Override
	    public String apply(JavaType codeType) {
	      return codeType.getJavaName();
	    }

	  },
	  EXTENDS {

	    @Override
	    public String apply(JavaType codeType) {
	      return "? extends " + codeType.getJavaName();
	    }

	  },
	  SUPER {

	    @Override
	    public String apply(JavaType codeType) {
	      return "? super " + codeType.getJavaName();
	    }

	  };

	  public abstract String apply(JavaType codeType);

}
