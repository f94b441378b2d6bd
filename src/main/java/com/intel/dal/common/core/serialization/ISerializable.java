/*
 * Lets a type supply the Serializer that writes its byte form.
 */
package com.intel.dal.common.core.serialization;

public interface ISerializable {
    Serializer getSerializer();
}
