/*
 * Carries one navigation request in one of two shapes: a 1-based pick from the last offered list,
 * or a search with type, travel way and destination.
 */
package com.dalteza.yling.assistant;

public class NavigationEvent implements VoiceEvent
{
    private String event = "NAVIGATION_REG" ;
    private int index = 1 ;

    private int type = 0 ;  // 0:普通搜索  1：附近  2：最近
    private int way = 0 ; // 0：开车  1 ： 步行   2：骑行
    private boolean selectNavigation = false; // 选择第几个导航
    private String destination ;

    /**
     * Pick form: type, way and destination keep their defaults 0, 0 and null, and the resolver
     * uses only index in this case.
     */
    public NavigationEvent(int index ) {
        this.index = index ;
        this.selectNavigation = true ;
    }

    /**
     * Search form: selectNavigation stays false and index stays at its unused default of 1.
     */
    public NavigationEvent(int type,int way,String destination) {
        this.type = type ;
        this.way = way ;
        this.destination = destination ;
    }

    @Override
    public String getEvent() {
        return event ;
    }

    public int getIndex() {
        return index ;
    }

    public boolean  getSelectNavigation() {
        return selectNavigation ;
    }

    public int getType() {
        return type ;
    }

    public int getWay() {
        return way ;
    }

    public String getDestination() {
        return destination ;
    }

    @Override
    public String toString() {
        return "NavigationEvent{" +
                "event='" + event + '\'' +
                ", index=" + index +
                ", type=" + type +
                ", way=" + way +
                ", destination='" + destination + '\'' +
                ", selectNavigation=" + selectNavigation +
                '}';
    }
}
