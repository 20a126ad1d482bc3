package com.garvarix.red_messenger.exceptions;

/**
 * Holder for the app's checked exceptions. Each one is static, so it is thrown without an
 * Exceptions instance, and each carries only a message.
 */
public class Exceptions {

	/**
	 * This Exception gets Called when an invalid message type is encountered
	 * */
	public static class InvalidMessageTypeException extends Exception{
		/**
		 * A fixed serialVersionUID keeps the serialized form stable when the class body changes.
		 */
		private static final long serialVersionUID = -7075418062661100713L;
		public InvalidMessageTypeException(String Message){
			super(Message);
		}
	}

    /**
	 * This Exception gets Called
	 * when invalid credentials were given
	 * */
	public static class InvalidCredentialsException extends Exception{
		private static final long serialVersionUID = -2433029556728790497L;
		public InvalidCredentialsException(String Message){
			super(Message);
		}
	}

	/**
	 * This exception will be invoked, when a invalid RSA IO Operation is performed
	 */
	public static class InvalidRsaIOOperation extends Exception{
		private static final long serialVersionUID = -3726055129138655983L;
		public InvalidRsaIOOperation(String Message){
			super(Message);
		}
	}

    /**
     * This exception will be invoked when an invalid parameter was given
     * */
    public static class InvalidParameterException extends Exception{
        public InvalidParameterException(String message){
            super(message);
        }
        private static final long serialVersionUID = 1805259872244632077L;
    }
}
