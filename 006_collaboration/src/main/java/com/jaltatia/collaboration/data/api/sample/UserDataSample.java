package com.jaltatia.collaboration.data.api.sample;

/**
* Sample Java class to demonstrate data apis.
* For reading the user datas, UserData can be used
*
*/
public class UserDataSample
{
}
