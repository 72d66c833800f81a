/*
 * Wraps a no-argument getter and its matching one-argument setter so marshalling strategies can
 * read and write an annotated property by reflection. Each annotation-specific constructor first
 * runs the private constructor. That constructor checks the accessor, derives the setter name,
 * finds the setter on the declaring class and makes both methods accessible, and only then is the
 * annotation passed to setAnnotation. get calls the accessor, set calls the mutator, and getType
 * reports the accessor's return type. Equality and hashing depend only on the accessor.
 */
package com.torrotix.commons.util.xml;

import com.torrotix.commons.util.xml.annotation.XMLAttribute;
import com.torrotix.commons.util.xml.annotation.XMLBasicElement;
import com.torrotix.commons.util.xml.annotation.XMLDelimitedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedCollectionElement;
import com.torrotix.commons.util.xml.annotation.XMLNestedMapElement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class represents a method field in a class annotated with one of the 
 * XML annotations.
 * 
 * e.g.,
 * 
 * XMLAttribute("blah")
 * public String getBlah() { ... }
 */
public class MethodAnnotatedTarget extends AbstractAnnotatedTarget {
    
   /**
    * Assigned only after the mutator lookup succeeds; getType, toString, hashCode and equals all
    * read it.
    */
   private Method accessorMethod = null;
   private Method mutatorMethod = null;
   
   /**
    * The five constructors differ only in annotation type, and each delegates to the private
    * constructor first, so an unusable method is rejected before any annotation is recorded.
    */
   MethodAnnotatedTarget(Method method, XMLAttribute annotation) {
       this(method);
       
       setAnnotation(annotation);
   }
   
   MethodAnnotatedTarget(Method method, XMLBasicElement annotation) {
       this(method);
       
       setAnnotation(annotation);
   }
   
   MethodAnnotatedTarget(Method method, XMLDelimitedCollectionElement annotation) {
       this(method);
       
       setAnnotation(annotation);
   }
   
   MethodAnnotatedTarget(Method method, XMLNestedCollectionElement annotation) {
       this(method);
       
       setAnnotation(annotation);
   }
   
   MethodAnnotatedTarget(Method method, XMLNestedMapElement annotation) {
       this(method);
       
       setAnnotation(annotation);
   }
   
   private MethodAnnotatedTarget(Method method) {
       if (method == null) {
           throw new IllegalArgumentException("The parameter method must be non-null.");
       }
       
       // Only zero-argument methods qualify; a getter like getValue(int) is rejected here.
       Class[] parameters = method.getParameterTypes();
       
       if ((parameters != null) && (parameters.length > 0)) {
           throw new IllegalArgumentException("The parameter method must not take any parameters in its method signature: method = '" + method.getDeclaringClass().getName() + "#" + method.getName() + "();");
       }
       
       Class returnType = method.getReturnType();
       
       // A void method has nothing to read, and its return type is also needed below as the
       // setter's parameter type.
       if ((returnType == null) || void.class.equals(returnType)) {
           throw new IllegalArgumentException("The parameter method '" + method.getName() + "' must declare a return type not '" + (returnType == null ? "<unknown return type>" : returnType.getName()) + "'.");
       }
       
       // The setter name is "set" plus the accessor name without its prefix: getName gives setName
       // and isActive gives setActive; a name with neither prefix, such as count, adds nothing, so
       // a method named just "set" is looked up.
       StringBuilder mutatorName = new StringBuilder("set");
       
       String accessorName = method.getName();
       
       if (accessorName.startsWith("get")) {
           mutatorName.append(accessorName.substring(3));
       }
       else if (accessorName.startsWith("is")) {
           mutatorName.append(accessorName.substring(2));
       }
       
       try {
           // getDeclaredMethod searches only the declaring class itself, not superclasses, and the
           // parameter must match the return type exactly: int getCount() needs setCount(int), not
           // setCount(Integer).
           this.mutatorMethod = method.getDeclaringClass().getDeclaredMethod(mutatorName.toString(), returnType);
       }
       catch (Exception e) {
           // Any lookup failure, such as NoSuchMethodException or SecurityException, becomes an
           // IllegalArgumentException that keeps the original as its cause.
           StringBuilder msg = new StringBuilder();
           
           msg.append("Unable to find mutator '").append(mutatorName.toString()).append("(").append(returnType.getName()).append(")' for annotated accessor '").append(method.getName()).append("'.");
           
           IllegalArgumentException ex = new IllegalArgumentException(msg.toString());
           ex.initCause(e);
           
           throw ex;
       }
       
       this.accessorMethod = method;
       
       // Lets private or package-private accessors and mutators be invoked from outside their
       // class.
       this.accessorMethod.setAccessible(true);
       this.mutatorMethod.setAccessible(true);
   }
   
   @Override
   public Object get(Object o) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
       if (o == null) {
           throw new IllegalArgumentException("The parameter o must be non-null.");
       }
       
       return this.accessorMethod.invoke(o);
   }

   @Override
   public void set(Object o, Object value) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
       // Method.invoke requires the value to fit the setter's parameter type, which equals the
       // accessor's return type, or it throws IllegalArgumentException.
       this.mutatorMethod.invoke(o, value);
   }
   
   @Override
   public Class getType() {
       return accessorMethod.getReturnType();
   }
   
   @Override
   public String toString() {
       StringBuilder s = new StringBuilder();
       s.append("[").append(getClass().getSimpleName()).append(": method name = '").append(this.accessorMethod.getName()).append("', type = '").append(getType().getSimpleName()).append("', marshalling strategy = '");
       
       // The strategy lookup may throw, so its exception text is printed instead, keeping toString
       // from failing.
       try {
           s.append(getMarshallingStrategy().getClass().getName());
       }
       catch (Exception e) {
           s.append(e.toString());
       }
       
       s.append("']");
       
       return s.toString();
   }
   
   @Override
   public int hashCode() {
       // Hashes the same method that equals compares, so equal targets always share a hash code.
       return this.accessorMethod.hashCode();
   }
   
   @Override
   public boolean equals(Object obj) {
       if (obj == null) {
           return false;
       }
       
       if (getClass() != obj.getClass()) {
           return false;
       }
       
       final MethodAnnotatedTarget other = (MethodAnnotatedTarget) obj;
       
       if ((this.accessorMethod != other.accessorMethod) && ((this.accessorMethod == null) || !this.accessorMethod.equals(other.accessorMethod))) {
           return false;
       }
       
       return true;
   }
}
