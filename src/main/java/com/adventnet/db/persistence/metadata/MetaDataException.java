package com.adventnet.db.persistence.metadata;

/**
 * Thrown when a metadata definition is missing, invalid or cannot be loaded.
 */
public class MetaDataException extends Exception
{
    public MetaDataException(String message)
    {
        super(message);
    }

    public MetaDataException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
