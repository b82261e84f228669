package com.belrezo.libs.jackson.core;

/**
 * Marker type to represent opaque "format schema" objects,
 * which can be used to further specify aspects of data handling.
 */
public interface FormatSchema
{
    /**
     * Method that can be used to determine expected format for this schema
     * object.
     *
     * @return Name of data format that this schema handles
     */
    public String getSchemaType();
}
