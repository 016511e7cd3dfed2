/*
 * Pairs a host with a load value and orders instances by load ascending, so the sorted map that
 * rankAndFilterByLoad walks yields the least loaded hosts first.
 */
package com.vmware.transfer.impl.vc.hostselection;

/**
 * DTO holding Host and it's corresponding load value. Has natural ordering based on the load.
 */
public class HostLoad<H> implements Comparable<HostLoad<H>> {
   private Integer load;
   private H host;

   public HostLoad(H host, Integer load) {
      this.host = host;
      this.load = load;
   }
   public H getHost() {
      return host;
   }

   public Integer getLoad() {
      return load;
   }

   @Override
   public int compareTo(HostLoad<H> other) {
      // Equal loads are ordered by the hosts' hash codes, so different hosts with the same load
      // keep separate sorted-map keys; loads 2 and 2 with hashes 7 and 10 put the hash-7 host
      // first.
      if(load.equals(other.getLoad())){
         return new Integer(host.hashCode()).compareTo(other.getHost().hashCode());
      }

      return load.compareTo(other.getLoad());
   }

   @Override
   public String toString(){
      return "{Host: " + host.toString() + ", load: " + load + "}";
   }

   @Override
   public boolean equals(Object o) {
      if(this == o){
         return true;
      }
      if (!(o instanceof HostLoad)) {
         return false;
      }

      HostLoad<H> that = (HostLoad<H>) o;
      if (!host.equals(that.host) ||
          !load.equals(that.load)) {
         return false;
      }

      return true;
   }

   @Override
   public int hashCode() {
      int result = load.hashCode();
      result = 31 * result + host.hashCode();
      return result;
   }
}
