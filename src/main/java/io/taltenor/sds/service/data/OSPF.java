/*
 * Empty class with no fields or methods, used as the type of GenericRoutingData's OSPF field.
 */
package io.taltenor.sds.service.data;

public class OSPF {
}
