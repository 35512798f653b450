package com.adventnet.persistence;

/**
 * Thrown when rows cannot be read from or written to the database.
 */
public class DataAccessException extends Exception
{
    public DataAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
