// Stand-in for the inventory data service's query types: a query names resource models, a filter
// and the properties to return; each result item holds the values of those properties, in order.
package com.vmware.cis.data;

import java.util.List;

import lombok.Data;

public class ResourceModelTypes {

   @Data
   public static class QuerySpec {
      private List<String> resourceModels;
      private List<String> properties;
      private Filter filter;
   }

   /** Matches the resources that satisfy every criterion. */
   @Data
   public static class Filter {
      private List<PropertyPredicate> criteria;
   }

   @Data
   public static class PropertyPredicate {

      public enum ComparisonOperator { EQUAL }

      private String property;
      private ComparisonOperator operator;
      private Object comparableValue;
   }

   @Data
   public static class ResultSet {
      private final List<String> properties;
      private final List<ResourceItem> items;
   }

   @Data
   public static class ResourceItem {
      /** The values of the query's properties, in the query's order. */
      private final List<Object> propertyValues;
   }
}
