/*
 * Declares lookups of TPM objects and their metadata. Every method takes an Agent together with
 * one of three inputs: a tracked object, a type with a set of external version ids, or metadata
 * already retrieved.
 */
package com.garravan.irt.changetracking.synchronization.retriever;

import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;
import java.util.Set;

public interface CloudTpmRetrieverFacade {

    /**
     * Bulk lookup keyed by tracked object type plus a set of external version ids. It returns a
     * list, while the single-object methods take a TrackedObject instead.
     */
    List<TpmObjectMetadata> retrieveTpmObjectsPerType(TrackedObjectType trackedObjectType, Set<String> externalVersionIds, Agent agent);

    AggregatedTpmObject retrieveAggregatedTpmObject(TrackedObject trackedObject, Agent agent);

    TpmObjectMetadata retrieveTpmObjectPerType(TrackedObject trackedObject, Agent agent);

    /**
     * Takes metadata that is already in hand rather than a TrackedObject, so it needs a prior
     * lookup such as retrieveTpmObjectPerType.
     */
    List<B2BScenarioMetadata> retrieveB2BScenariosForAgreement(TpmObjectMetadata tpmObjectMetadata, Agent agent);

    AgreementTemplateMetadata retrieveAgreementTemplateByExternalVersionId(TrackedObject trackedObject, Agent agent);
}
