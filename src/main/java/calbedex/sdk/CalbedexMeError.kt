/*
 * Represents one SDK error as a value built from an error type code, an object type code, an
 * optional object id, a message and an optional cause. Equality and hashing both cover all five
 * fields, so equal errors always hash alike.
 */
package calbedex.sdk

import app.util.CodeNames

class CalbedexMeError(val type: Int, val objectType: Int, val objectId: Long?, val message: String, val error: Exception?) {
    override fun equals(other: Any?): Boolean {
        if(this === other) return true

        return (
            other is CalbedexMeError && type == other.type
            && objectType == other.objectType && objectId == other.objectId
            && message.equals(other.message) && error == other.error
        )
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + objectType.hashCode()
        // A null objectId or error adds 0. For example, type 1 and objectType 2 give 31*1+2=33,
        // and a null objectId then gives 33*31+0=1023.
        result = 31 * result + (objectId?.hashCode() ?: 0)
        result = 31 * result + message.hashCode()
        result = 31 * result + (error?.hashCode() ?: 0)
        return result
    }

    /**
     * Shows type and objectType through their code names instead of raw integers.
     */
    override fun toString(): String =
        "CalbedexMeError(type=${CodeNames.errorTypeName(type)}, objectType=${CodeNames.objectTypeName(objectType)}, objectId=$objectId, message=$message, error=$error)"
}
