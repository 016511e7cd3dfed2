// Stand-in for the inventory data service client: queries of the "Datastore" resource model, with
// filters of EQUAL criteria, answered from the management server stand-in.
package com.vmware.vsphere.vcde.vspheremgmt.standin;

import com.vmware.cis.data.ResourceModelTypes;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vcde.common.services.pools.ResourceModelClient;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInResourceModelClient implements ResourceModelClient {

   private static final String MODEL = "Datastore";

   private final ManagementServerStandIn server;

   public StandInResourceModelClient(final ManagementServerStandIn server) {
      this.server = server;
   }

   /**
    * @throws IllegalArgumentException for another resource model, property or operator
    */
   @Override
   public ResourceModelTypes.ResultSet query(final ResourceModelTypes.QuerySpec querySpec) {
      // Only the Datastore model, with the four properties filled in below, is served here,
      // whereas the data service answers queries over many resource models.
      if (!Collections.singletonList(MODEL).equals(querySpec.getResourceModels())) {
         throw new IllegalArgumentException("Only the resource model " + MODEL + " can be queried, not "
               + querySpec.getResourceModels());
      }
      final List<ResourceModelTypes.PropertyPredicate> criteria = querySpec.getFilter() == null
            || querySpec.getFilter().getCriteria() == null
            ? Collections.emptyList() : querySpec.getFilter().getCriteria();
      final List<ResourceModelTypes.ResourceItem> items = new ArrayList<>();
      for (StandInDatastore datastore : server.getDatastores()) {
         final Map<String, Object> properties = new HashMap<>();
         properties.put(MODEL + "/summary/datastore", reference(datastore._getRef()));
         properties.put(MODEL + "/browser", reference(datastore.getBrowser()));
         properties.put(MODEL + "/name", datastore.getName());
         properties.put(MODEL + "/info/url", datastore.getSummary().getUrl());
         boolean matches = true;
         for (ResourceModelTypes.PropertyPredicate criterion : criteria) {
            if (criterion.getOperator() != ResourceModelTypes.PropertyPredicate.ComparisonOperator.EQUAL) {
               throw new IllegalArgumentException("Unsupported operator " + criterion.getOperator());
            }
            // Every criterion must hold, whatever logical operator the filter names, and values
            // match by their string forms; the data service also takes OR filters and comparison
            // operators other than EQUAL.
            matches &= String.valueOf(value(properties, criterion.getProperty()))
                  .equals(String.valueOf(criterion.getComparableValue()));
         }
         if (matches) {
            final List<Object> values = new ArrayList<>();
            for (String property : querySpec.getProperties()) {
               values.add(value(properties, property));
            }
            items.add(new ResourceModelTypes.ResourceItem(values));
         }
      }
      return new ResourceModelTypes.ResultSet(querySpec.getProperties(), items);
   }

   private static Object value(final Map<String, Object> properties, final String property) {
      if (!properties.containsKey(property)) {
         throw new IllegalArgumentException("Unknown property " + property);
      }
      return properties.get(property);
   }

   private static StructValue reference(final ManagedObjectReference ref) {
      final StructValue value = new StructValue("ManagedObjectReference");
      value.setField("type", new StringValue(ref.getType()));
      value.setField("value", new StringValue(ref.getValue()));
      value.setField("serverGuid", new StringValue(ref.getServerGuid()));
      return value;
   }
}
