/*
 * Filters files by comparing a string derived from each candidate with a prefix derived from the
 * base name, with every derivation and test routed through a method handle resolved at run time.
 * Each helper owns one slot in Linkage.cells. On first use, a helper passes an encoded descriptor
 * to bootstrap, which decodes it into an owner class, a method name and a descriptor. The first
 * handle or error stored in a slot is reused by every later call.
 */
package es.zensavia.transport.util;

import java.io.File;
import java.io.FileFilter;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.log4j.DailyRollingFileAppender;

final class RollingFileFilter implements FileFilter {

	/**
	 * Computed once in the constructor through the cell 0 handle; accept passes it as the second
	 * argument to the cell 3 test.
	 */
	private String prefix;
	/**
	 * When false, accept first lets the cell 2 handle reject the candidate outright; the
	 * constructor leaves it false.
	 */
	private boolean skipDirectories = false;

	/**
	 * Computing prefix links cells 0 and 1 on first construction, so a linkage failure surfaces
	 * from this constructor.
	 */
	public RollingFileFilter(final DailyRollingFileAppender drfa, final String baseName, final boolean stripExtension) {
		this.prefix = transform(baseName);
		this.skipDirectories = false;
	}

	@Override
	public final boolean accept(final File candidateAsFile) {
		if (!this.skipDirectories) {
			if (shouldSkip(candidateAsFile)) {
				return false;
			}
		}
		// Runs cell 5 on the File, then cell 4 on that string, then tests the result against
		// prefix through cell 3.
		return matches(toName(toPath(candidateAsFile)), this.prefix);
	}

	// Decodes the encoded call-site descriptor with the key and binds it to a static or virtual method handle.
	private static Object bootstrap(Object lookup, Object keySource, Object callType, Object encoded){
		try{
			// Chars are packed in pairs with the second char high, so chars 0x0001 and 0x0002 give
			// key[0] = 0x00020001.
			char[] keyChars=keySource instanceof String ? ((String) keySource).toCharArray() : (char[]) keySource;
			int[] key=new int[]{keyChars[1]<<16|keyChars[0],keyChars[3]<<16|keyChars[2],keyChars[5]<<16|keyChars[4],keyChars[7]<<16|keyChars[6]};
			char[] data=encoded instanceof String ? ((String) encoded).toCharArray() : (char[]) encoded;
			// The states start at zero and are never reset, so each block of eight chars depends
			// on every block before it.
			int stateC=0,stateA=0,stateB=0,stateD=0,round=0;
			for(int index=0,length=data.length;index < length;++index){
				// Every eight chars, 48 rounds stir the states, each adding key[round % 4] plus
				// the round number.
				if(index % 8 == 0){
					for(round=0;round <= 47;++round){
						stateB+=stateA+((stateA<<6)^(stateA>>8))+(key[round % 4]+round);
						stateA+=stateB+((stateB<<6)^(stateB>>8))+(key[round % 4]+round);
						stateD+=stateC+((stateC<<6)^(stateC>>8))+(key[round % 4]+round);
						stateC+=stateD+((stateD<<6)^(stateD>>8))+(key[round % 4]+round);
					}}
				// Compound XOR on a char keeps only the low 16 bits, so slots 0 and 4 take bits 16
				// to 31 of stateA, slots 2 and 6 take the same bits of stateC, and odd slots take
				// the low halves of stateB and stateD.
				switch(index % 8){
					case 0:
						data[index]^=stateA>>16;
						break;
					case 1:
						data[index]^=stateB;
						break;
					case 2:
						data[index]^=stateC>>16;
						break;
					case 3:
						data[index]^=stateD;
						break;
					case 4:
						data[index]^=stateA>>16;
						break;
					case 5:
						data[index]^=stateB;
						break;
					case 6:
						data[index]^=stateC>>16;
						break;
					case 7:
						data[index]^=stateD;
						break;
				}
			}
			// data[1] is the owner name length and the name starts at index 2. With data[1] = 5,
			// the owner spans indices 2 to 6 and index 7 holds the method name length.
			Class<?> owner=Class.forName(new String(data,2,data[1]));
			MethodHandle handle;
			// Only 184 selects findStatic; any other value binds a virtual method whose receiver
			// becomes the first parameter.
			switch(data[0]){
				case 184:
					// With a method name length of 3 in that example, the descriptor starts at
					// index 11 (5 + 3 + 3) and runs to the end.
					handle=((MethodHandles.Lookup)lookup).findStatic(owner,new String(data,data[1]+3,data[data[1]+2]),MethodType.fromMethodDescriptorString(new String(data,data[1]+data[data[1]+2]+3,data.length-(data[1]+data[data[1]+2]+3)),RollingFileFilter.class.getClassLoader()));
					break;
				default:
					handle=((MethodHandles.Lookup)lookup).findVirtual(owner,new String(data,data[1]+3,data[data[1]+2]),MethodType.fromMethodDescriptorString(new String(data,data[1]+data[data[1]+2]+3,data.length-(data[1]+data[data[1]+2]+3)),RollingFileFilter.class.getClassLoader()));
					break;
			}
			// Adapts the handle to the caller's Object-based type, which Linkage.site then checks
			// for equality.
			return new ConstantCallSite(handle.asType((MethodType)callType));
		}catch(Exception failure){
			throw new BootstrapMethodError();
		}
	}
	/**
	 * The Object argument and the String cast fix the invokeExact type to (Object)String, which
	 * must match the linked type exactly.
	 */
	private static String transform(Object argument){
		Linkage linked=Linkage.cells.get(0);
		if(linked==null){
			try{
				// Racing threads may each build a site, but keep returns whichever was stored
				// first.
				linked=Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",stringFromObjectType(),""),null);
			}catch(LinkageError error){
				// Failures are cached as well, so later calls rethrow the same error instead of
				// retrying.
				linked=Linkage.keep(0,null,error);
			}
		}
		try{
			return(String)((CallSite)linked.get()).getTarget().invokeExact(argument);
		}catch(Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}
	/**
	 * Cell 1 holds the handle to bootstrap that every other cell uses.
	 */
	private static MethodHandle bootstrapHandle(){
		Linkage linked=Linkage.cells.get(1);
		if(linked==null){
			try{
				linked=Linkage.keep(1,MethodHandles.lookup().findStatic(RollingFileFilter.class,"bootstrap",bootstrapType()),null);
			}catch(ReflectiveOperationException error){
				// The exception is converted to a LinkageError so it can be cached like the
				// others.
				linked=Linkage.keep(1,null,Linkage.failure(error));
			}catch(LinkageError error){
				linked=Linkage.keep(1,null,error);
			}
		}
		return(MethodHandle)linked.get();
	}
	private static MethodType bootstrapType(){
		Class<?>[] parameters={Object.class,Object.class,Object.class,Object.class};
		return MethodType.methodType(Object.class,parameters);
	}
	private static MethodType stringFromObjectType(){
		Class<?>[] parameters={Object.class};
		return MethodType.methodType(String.class,parameters);
	}
	private static boolean shouldSkip(Object argument){
		Linkage linked=Linkage.cells.get(2);
		if(linked==null){
			try{
				linked=Linkage.keep(2,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",booleanFromObjectType(),""),null);
			}catch(LinkageError error){
				linked=Linkage.keep(2,null,error);
			}
		}
		try{
			return(boolean)((CallSite)linked.get()).getTarget().invokeExact(argument);
		}catch(Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}
	private static MethodType booleanFromObjectType(){
		Class<?>[] parameters={Object.class};
		return MethodType.methodType(boolean.class,parameters);
	}
	/**
	 * Typed (Object,Object)boolean; accept passes the derived name first.
	 */
	private static boolean matches(Object first,Object second){
		Linkage linked=Linkage.cells.get(3);
		if(linked==null){
			try{
				linked=Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",booleanFromObjectPairType(),""),null);
			}catch(LinkageError error){
				linked=Linkage.keep(3,null,error);
			}
		}
		try{
			return(boolean)((CallSite)linked.get()).getTarget().invokeExact(first,second);
		}catch(Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}
	private static MethodType booleanFromObjectPairType(){
		Class<?>[] parameters={Object.class,Object.class};
		return MethodType.methodType(boolean.class,parameters);
	}
	private static String toName(Object argument){
		Linkage linked=Linkage.cells.get(4);
		if(linked==null){
			try{
				linked=Linkage.keep(4,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",stringFromObjectType(),""),null);
			}catch(LinkageError error){
				linked=Linkage.keep(4,null,error);
			}
		}
		try{
			return(String)((CallSite)linked.get()).getTarget().invokeExact(argument);
		}catch(Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}
	private static String toPath(Object argument){
		Linkage linked=Linkage.cells.get(5);
		if(linked==null){
			try{
				linked=Linkage.keep(5,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"",stringFromObjectType(),""),null);
			}catch(LinkageError error){
				linked=Linkage.keep(5,null,error);
			}
		}
		try{
			return(String)((CallSite)linked.get()).getTarget().invokeExact(argument);
		}catch(Throwable thrown){
			throw Linkage.pass(thrown);
		}
	}

	private final static class Linkage {
		final static AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<>(6);
		final Object value;
		final LinkageError error;
		Linkage(Object value,LinkageError error){this.value=value;this.error=error;}
		/**
		 * compareAndSet only fills an empty slot, and rereading the slot returns the winner even
		 * when this call lost.
		 */
		static Linkage keep(int cell,Object value,LinkageError error){
			cells.compareAndSet(cell,null,new Linkage(value,error));
			return cells.get(cell);
		}
		Object get(){if(error!=null)throw error;return value;}
		/**
		 * arguments[2] is the requested MethodType, and the built target must equal it; Errors
		 * pass through unchanged and other throwables are wrapped.
		 */
		static Object site(MethodHandle bootstrap,Object... arguments){try{Object made=bootstrap.invokeWithArguments(arguments);if(!(made instanceof CallSite))throw new ClassCastException();if(!((CallSite)made).getTarget().type().equals(arguments[2]))throw new WrongMethodTypeException();return made;}catch(Error error){throw error;}catch(Throwable thrown){throw new BootstrapMethodError(thrown);}}
		static Object constant(MethodHandle bootstrap,Object... arguments){try{if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));}catch(Error error){throw error;}catch(Throwable thrown){throw new BootstrapMethodError(thrown);}}
		/**
		 * The checks run in order, and a later match overwrites an earlier one.
		 */
		static LinkageError failure(ReflectiveOperationException thrown){
			if(thrown.getCause()instanceof LinkageError)return(LinkageError)thrown.getCause();
			LinkageError error=new IncompatibleClassChangeError(thrown.getMessage());
			if(thrown instanceof IllegalAccessException)error=new IllegalAccessError(thrown.getMessage());
			if(thrown instanceof NoSuchMethodException)error=new NoSuchMethodError(thrown.getMessage());
			if(thrown instanceof NoSuchFieldException)error=new NoSuchFieldError(thrown.getMessage());
			error.initCause(thrown.getCause()==null?thrown:thrown.getCause());
			return error;
		}
		/**
		 * Erasure lets this rethrow any Throwable unwrapped; the return type only lets callers
		 * write throw pass(...).
		 */
		static <T extends Throwable>RuntimeException pass(Throwable thrown)throws T{throw(T)thrown;}}}
