/*
 * Holds one vehicle as parsed from the server's JSON. All ten fields, coordinates and speed
 * included, stay Strings, are set once by the constructor and have getters but no setters. The
 * constructor order (id, plate, timeStamp, ignition, speed, latitude, longitude, address, addon,
 * telemetria) must match its callers, since a swapped pair of Strings still compiles.
 */
package com.rentetro.app;

public class Vehicle
{

	// Declarando variáveis
	private String id, plate, timeStamp, ignition, speed, address, addon, telemetria,
		latitude, longitude;

	//get id
	public String getId() {return id;}
	public String getAddress() {return address;}
	public String getAddon() {return addon;}
	public String getPlate() {return plate;}
	public String getTimeStamp() {return timeStamp;}
	public String getIgnition() {return ignition;}
	public String getSpeed() {return speed;}
	/**
	 * Returned as the server sent it; callers parse it before any numeric use.
	 */
	public String getLatitude() {return latitude;}
	public String getLongitude() {return longitude;}
	public String getTelemetria() {return telemetria;}

	//Construtor
	public Vehicle(String id, String plate, String timeStamp, String ignition,
                   String speed, String latitude, String longitude, String address,
                   String addon, String telemetria)
	{
		//Inicializa veiculo colocando dados recebidos no parse do json dentro de seus respectivos campos na classe

		this.id = id;
		this.plate = plate;
		this.speed = speed;
		this.ignition = ignition;
		this.latitude = latitude;
		this.longitude = longitude;
		this.timeStamp = timeStamp;
		this.address = address;
		this.addon = addon;
		this.telemetria = telemetria;
	}
}
