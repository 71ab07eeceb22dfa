package io.taltenor.sds.salt.domain;

/**
 * Result transformer.
 * @param <R> Input type, the raw returned entity.
 * @param <V> Output data container type.
 */
public interface SaltResultTransformer<R, V> {

    /**
     * Transform input to output data container by default cast.
     * @param rawResult {@link R}
     * @return {@link V}
     */
    @SuppressWarnings("unchecked")
    default V accept(R rawResult) {
        // Unchecked: with erasure a wrong V does not fail here, only where the caller uses the
        // result.
        return (V) rawResult;
    }

}
