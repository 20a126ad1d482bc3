package com.garvarix.red_messenger.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * For documentations of the classes or methods
 *
 */
@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Doku {
    /**
     * Doku and Author keep RUNTIME retention and can only be placed on types.
     */
    String description() default "";
    String title() default "Default Title";
    @Retention(RetentionPolicy.RUNTIME)
    @Target( ElementType.TYPE )
    public @interface Author {
        String Adress() default "Beispielweg 1";
        String[] tags() default { "" };
    	String Name() default "Max Beispiel";
        String Email() default "author@mail.example";

    }

    /**
     * Every Method can have a Doc-Annotation in it's Body
     *
     */

    public @interface MethodDoku {
        String Method();
        /**
         * Method and Description have no defaults, so every use must supply them.
         */
        String Description();
        String Author() default "Max Beispiel";
        String lastModified() default "01.10.2014";
    }

    /**
     * Used to draw others Attention to this Method!
     * Method was changed but the "Change" is only known here
     *
     */
    @interface MethodChanged {
        String Method() default "";
        String changesDescription() default "";
        String Author() default "Max Beispiel";
        String lastModified() default "01.10.2014";
        Priority priority() default Priority.MEDIUM;
        /**
         * Nested in an annotation type, so the enum is implicitly public and static.
         */
        public enum Priority{
            LOW,MEDIUM,HIGH;
        }
    }

    public @interface ClassDoku {
        String Author() default "Max Beispiel";
        /**
         * Class and Description have no defaults and must be given on each use.
         */
        String Class();
        String Description();
        String lastModified() default "01.10.2014";

    }

}
