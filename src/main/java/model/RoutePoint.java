package model;

/** A point of the order's route; the order screen keeps its departure and arrival points and sets none. */
public class RoutePoint {
}
